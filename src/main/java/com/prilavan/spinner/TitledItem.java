/*
 * Contract for spinner options: titleResId gives the string resource that adapters display.
 */
package com.prilavan.spinner;

public interface TitledItem
{
    int titleResId();

}
