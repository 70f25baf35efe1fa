/*
 * Concrete capture for one timed recording. prepare builds a Filter sized from the velocity preset
 * and takes the timeout from the preset duration. Each new frame's six energies feed that filter.
 * analyze turns the filter and buffer into intensity, quality and probability values on the
 * settings' preset sample. It keeps source chunks, never runs in continuous mode and stops with
 * code 38 before the shared buffer fills. The raw data comes back as WAV bytes when the settings
 * report data ready, and storeResult pushes the preset back into the settings when none was
 * loaded.
 */
package com.rentatro.voice;

import app.api.Analyzer;
import app.api.Correlator;
import app.api.Filter;
import app.api.ResultHolder;
import b.a.wav.WavWriter;
import app.api.core.preset.VelocityPreset;
import app.sample.Sample;
import app.sample.SurveySample;
import app.noise.NoiseMode;
import com.prilavan.globals.AppGlobals;
import com.teltevo.VoiceUtils.FftAdapter;
import com.teltevo.VoiceUtils.signal.RepeatAction;

public class DefaultVoiceCapture extends VoiceCapture {

    public DefaultVoiceCapture(VoiceSettings settings) {
        super( settings );
    }

    @Override
    protected boolean isAccumulating() {
        return true;
    }

    @Override
    protected int processFrame() {
        AppGlobals.getInstance().getLogger();

        double[] energies = new double[6];

        // The array is filled only when a new slice is available; otherwise the filter is left
        // untouched for this frame.
        if (this.audioControl.hasNewSlice( energies )) {
            this.filter.process(energies, energies);
        }
        return 0;
    }

    @Override
    protected int checkOverflow(long startTime, boolean isRecord) {
        int nRc = 0;

        // The limit sits 393216 shorts below the 3145728-short buffer that VoiceCapture allocates,
        // leaving room for a read that arrives after the check passes.
        if ( bufferPos > 2752512 )
        {
            this.DebugPrint( "OnSampleRecord", "naSampleDataBuffer is overflow" );
            nRc = 38;
        }

        return nRc;
    }

    @Override
    protected int onBuffer(short[] buffer) {

        return 0;
    }

    @Override
    protected boolean isTimedOut(long startTime) {
        // For example, timeoutSec 5 ends the loop once more than 5000 ms have passed since
        // startTime.
        return System.currentTimeMillis() > startTime + timeoutSec * 1000;
    }

    @Override
    protected boolean isContinuous() {
        return false;
    }

    @Override
    public int prepare() {
        // A non-zero init code is returned unchanged and stops the capture before recording. A
        // missing velocity preset throws here, which becomes code 39 in takeCorrelationSample.
        int nRc = settings.getInitCode();

        if(nRc == 0) {

            ResultHolder<VelocityPreset> outPreset = new ResultHolder<>();

            VelocityPreset.getVelocityPreset( this.settings.getVelocity(), outPreset );

            this.filter = new Filter( outPreset.value.m_naFilters.length, -1 );

            this.timeoutSec = this.settings.getPreset().m_nDuration;
        }

        return nRc;
    }

    @Override
    protected int analyze() {

        int nRc = 0;
        ResultHolder<Double> outIntensity;
        ResultHolder<Double> outQuality;
        ResultHolder<Double> outProbability;

        Sample sample = this.settings.getPreset();

        outIntensity = new ResultHolder<>();
        outQuality = new ResultHolder<>();
        outProbability = new ResultHolder<>();

        this.filter.compute( outIntensity, outQuality, new ResultHolder<>() );

        // Filter results are kept in the secondary fields and also put in the primary ones, which
        // the refine step may replace.
        sample.m_nIntensity2 = outIntensity.value;
        sample.m_nQuality2 = outQuality.value;

        sample.m_nIntensity =  outIntensity.value;
        sample.m_nQuality = outQuality.value;

        if ( this.settings.isRefineEnabled() ) {
            // If correlation throws, the primary fields still hold the filter values, because they
            // are written only after correlate returns.
            try {
                outIntensity = new ResultHolder<>();
                outQuality = new ResultHolder<>();
                Correlator correlator = new Correlator(this, new FftAdapter( this.audioControl ));

                correlator.correlate(this.buffer, bufferPos, outIntensity, outQuality );
                sample.m_nIntensity = outIntensity.value;
                sample.m_nQuality = outQuality.value;

            } catch (Throwable ex) {
                AppGlobals.logError( ex  );
            }
        }
        sample.m_nFs = (int)RepeatAction.sampleCount;

        // Probability is estimated from samples 0 up to bufferPos; a non-zero code leaves
        // m_nProbability as it was and becomes the capture's result.
        nRc = Analyzer.estimate(this.buffer, 0, bufferPos, outProbability);

        if(nRc == 0) {
            sample.m_nProbability = outProbability.value;
        }

        return nRc;
    }

    @Override
    protected int fetchSettings(ResultHolder<Integer> sampleCount, ResultHolder<NoiseMode> calcMode, ResultHolder<Integer> sampleRate) {
        AppGlobals.getInstance().getLogger();

        sampleCount.value = this.settings.getSampleCount();
        sampleRate.value = (int)RepeatAction.sampleCount;
        // A null calculation mode falls back to NoiseMode.Simple.
        calcMode.value =  this.settings.getCalcMode() != null ? this.settings.getCalcMode() : NoiseMode.Simple;

        return 0;
    }

    @Override
    protected int fetchRawData(ResultHolder<byte[]> data) {
        AppGlobals.getInstance().getLogger();

        // Returning 0 without writing leaves data.value as it was; when it is null, the base class
        // skips storeResult.
        return settings.isDataReady() ? WavWriter.writeSamples( data, buffer, bufferPos, (int)RepeatAction.sampleCount ) :0;
    }

    @Override
    protected int storeResult(byte[] rawData) {
        int nRc;

        try {
            SurveySample sample = this.settings.getPreset();
            if ( sample == null) {
                // Code 3 means there is no preset sample to store.
                nRc = 3;
            } else {
                nRc = 0;
                if ( !this.settings.isPresetLoaded() ) {
                    this.settings.setSettings( sample );
                }
            }
        } catch ( Throwable ex ) {
            AppGlobals.logError( ex );
            nRc = 39;
        }

        return nRc;
    }
}
