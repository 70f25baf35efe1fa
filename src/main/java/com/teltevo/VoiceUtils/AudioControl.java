/*
 * Declares the audio engine contract. init configures the engine and start and stop run it.
 * Actions select playback and record behaviour. Noise-clean parameters, the equalizer and the FFT
 * are applied through it. Samples and slices are read by polling. Most methods return an int
 * status, and callers treat 0 as success.
 */
package com.teltevo.VoiceUtils;

import app.api.ResultHolder;
import b.a.log.Logger;
import app.noise.NoiseMode;

import com.teltevo.VoiceUtils.signal.Action;

public interface AudioControl {
    int start(int applyVolumeLimit);
    int stop();

    int init(
        long maxFrameSize,
        long fftRound,
        long wnd,
        Logger logger
    );

    int applyCleanParameters(NoiseMode noiseMode);

    int readSampleSrc(ResultHolder<short[]> sampleSrc);

    int setPlaybackAction(Action action);

    int equalize(double[] eqGain , int iSize,boolean bOpenEQ,double dVolumeScaleDB,int iDelay);

    int fft(float[] inputData);

    boolean isReady();

    boolean hasNewSlice(double[] sampleScale);
    int readSample(ResultHolder<short[]> sample);

    int setRecordAction(Action action);

    long getDecreaseVolume();

    int hardResetEngine();
}
