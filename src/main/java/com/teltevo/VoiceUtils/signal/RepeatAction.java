/*
 * An action that carries a sample buffer and a repeat count for native playback. The buffer is
 * kept by reference.
 */
package com.teltevo.VoiceUtils.signal;

public class RepeatAction implements Action {
    public short[] samples;
    public long repeatCount;

    /**
     * Shared frame length, which is -1 until init sets it.
     */
    public static long sampleCount = -1;
    public RepeatAction(short[] samples, long repeatCount){
        this.samples = samples;
        this.repeatCount = repeatCount;
    }
}
