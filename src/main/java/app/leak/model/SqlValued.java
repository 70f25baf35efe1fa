/*
 * Lets each model enum give its constants a string form, numeric or label.
 */
package app.leak.model;

public interface SqlValued {
    String sqlValue();
}
