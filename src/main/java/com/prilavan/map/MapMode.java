/*
 * Lists the three location modes that MapPresenterImpl cycles through.
 */
package com.prilavan.map;

public enum MapMode {
    AUTO,
    MANUAL_WAIT_TO_POSITION,
    MANUAL
}
