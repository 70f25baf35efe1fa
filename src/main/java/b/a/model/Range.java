/*
 * Mutable pair of integer bounds, stored as given with no order check.
 */
package b.a.model;

public class Range {
        public int lowRange;
        public int highRange;

        public Range(int lowRange, int highRange) {
            this.lowRange = lowRange;
            this.highRange = highRange;
        }
    }
