package com.prilavan.globals;

/**
 * Selection of items by index or by name, a query on play state, and the back key.
 */
public interface PlaybackControl extends Countable {
    void selectIndex(int index, boolean val1, boolean val2);
    void selectName(String name, boolean val1, boolean val2);
    Object getCurrentItem();
    boolean isPlaying();
    boolean handleBack();
    void stop();
}
