/*
 * Callback for home-key and recent-apps presses, as forwarded by HomeKeyWatcher.
 */
package com.prilavan;

public interface HomeKeyListener {
    void onHomeKey();

    void onRecentApps();
}
