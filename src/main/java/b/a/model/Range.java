package b.a.model;

/**
 * A plain pair of bounds. The constructor does not check that low is at most high.
 */
public class Range {
        public int lowRange;
        public int highRange;

        public Range(int lowRange2, int highRange2) {
            this.lowRange = lowRange2;
            this.highRange = highRange2;
        }
    }
