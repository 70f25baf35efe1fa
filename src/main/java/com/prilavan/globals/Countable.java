/*
 * Single-method contract for anything that reports an item count.
 */
package com.prilavan.globals;

public interface Countable {
    int count();
}
