/*
 * Supplies what a VoiceCapture reads, such as the preset sample, counts, volume and flags, and
 * receives silence updates and the stored preset.
 */
package com.rentatro.voice;

import app.noise.NoiseMode;
import app.sample.SurveySample;

public interface VoiceSettings {

    void setSettings(SurveySample surveySample);

    void updateSilence(boolean isSilent, long decreaseVolume);

    double[] getEnergies();

    int getSampleCount();

    SurveySample getPreset();

    NoiseMode getCalcMode();

    boolean isEqualizerEnabled();

    double getDurationMs();

    int getVolume();

    double getVelocity();

    boolean isRepeat();

    boolean isPresetLoaded();

    int getBufferSize();

    boolean isRefineEnabled();

    int getMaxVolume();

    /**
     * Read first by DefaultVoiceCapture.prepare; any non-zero value is returned from prepare and
     * the capture stops before recording.
     */
    int getInitCode();

    boolean isDataReady();
}
