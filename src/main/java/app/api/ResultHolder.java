/*
 * Mutable box whose public value lets a method return extra results.
 */
package app.api;

public class ResultHolder<T> {
    public T value;

    public ResultHolder() {
        this.value = null;
    }

    public ResultHolder(T value) {
        this.value = value;
    }
}
