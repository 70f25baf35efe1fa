package com.prilavan.globals;

/**
 * Selection of items by index or by name, plus queries on play and pause state.
 */
public interface PlaybackControl extends Countable {
    void selectIndex(int index, boolean val1, boolean val2);
    void selectName(String name, boolean val1, boolean val2);
    Object getCurrentItem();
    boolean isPlaying();
    boolean isPaused();
    void stop();
}
