/*
 * Declares a single contract for objects that supply a text label.
 */
package app.api;

public interface Labeled {
    String getLabel();
}
