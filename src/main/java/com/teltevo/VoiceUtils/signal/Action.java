package com.teltevo.VoiceUtils.signal;

/**
 * Marker for a setting applied to the playback or record side of the audio control.
 */
public interface Action {
}
