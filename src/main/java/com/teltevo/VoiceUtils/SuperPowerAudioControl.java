/*
 * Implements AudioControl with a native library that init loads. init must run first: it stores
 * the logger that other methods use, publishes the frame length to RepeatAction, resets both
 * actions to silent and initialises the native engine. Each action setter sends a change to native
 * code only when the action object differs by identity. hasNewSlice compares a native slice
 * counter with lastSlice, which start and init reset. Status 0 means success, 39 means a native
 * call threw, and 40 means the library failed to load.
 */
package com.teltevo.VoiceUtils;

import app.api.ResultHolder;
import b.a.log.Logger;
import app.noise.NoiseMode;
import app.noise.NoiseParams;

import com.teltevo.VoiceUtils.signal.Action;
import com.teltevo.VoiceUtils.signal.RecorderSetting;
import com.teltevo.VoiceUtils.signal.RepeatAction;
import com.teltevo.VoiceUtils.signal.SilentAction;

public class SuperPowerAudioControl implements AudioControl {
    /**
     * Holds the last action applied to each side, compared by identity, so passing the same object
     * again causes no native call.
     */
    private Action playbackAction = null;
    private Action recordAction   = null;

    /**
     * Assigned only in init, and start, stop and the action code dereference it, so init must come
     * first.
     */
    private Logger logger;
    private native int SetSilent(boolean isPlain);
    private native int SetRepeat(boolean isPlain, short[] samples, int cnt);
    private native int SetRecorder(boolean isPlain, double caTime, double clTime);
    private native int StartStop(boolean start, int block_size);

    private native int setCleanParmeters(String NoiseModeName,
                                         double caCleanParamsA[],
                                         double caCleanParamsB[],
                                         double caCleanParamsC[],
                                         double caCleanParamsD[],
                                         int caCleanParamsF[],
                                         int caCleanParamsE[]);

    private native int setEqualizer(double EQGain[],int iSize,boolean bOpenEQ,double dVolumeScaleDB,int iDelay);

    private native int InitSPSDK(long block_size, long round,long frameLen);

    private native int hardReset();

    private native short[] GetSample();
    private native short[] GetSampleSrc();

    private native long GetSlice(double sampleScale[]);
    private native long GetLastDecreaseVolume();

    /**
     * Holds the highest slice counter seen since the last start or init. It starts at -1, so a
     * first counter of 0 counts as new.
     */
    private long lastSlice;

    /**
     * Dispatches on the action's concrete type. Any other Action type returns 0 with no native
     * call. Any Throwable, including a link error, is logged and becomes 39.
     */
    private int applyAction(boolean isPlain, Action action){
        int s = 0;
        try{
            if(action instanceof RecorderSetting){
                RecorderSetting setting = (RecorderSetting) action;
                s = SetRecorder(isPlain, setting.first, setting.second);
            } else if(action instanceof SilentAction){
                s = SetSilent(isPlain);
            } else if(action instanceof RepeatAction){
                RepeatAction setting = (RepeatAction) action;
                // The long repeat count is cast to int for the native call.
                s = SetRepeat(isPlain, setting.samples, (int)setting.repeatCount);
            }
        }catch (Throwable e){
            logger.DebugPrint("Set Action", e);
            s = 39;
        }
        return s;
    }

    @Override
    public int hardResetEngine(){
        try {
            hardReset();
        }catch (Throwable e){
            logger.DebugPrint("PSAudioCtrl.setStayOpen", e);
            return 39;
        }
        return 0;
    }

    @Override
    public int start(int applyVolumeLimit) {
        lastSlice = -1;
        logger.DebugPrint("SuperPowerAudioControl", "StartStop" + "true" + " " +applyVolumeLimit);

        // applyVolumeLimit is passed to native code as its block-size argument.
        return StartStop(true, applyVolumeLimit);
    }

    @Override
    public int stop() {
        // Both sides are silenced before the engine stops. A side that is already silent is
        // skipped by the identity check. StartStop's status is ignored, and stop always returns 0.
        setPlaybackAction(SilentAction.getInstance());
        setRecordAction(SilentAction.getInstance());
        StartStop(false,-1);
        logger.DebugPrint("SuperPowerAudioControl", "StartStop" + "false" + " " +-1);
        return 0;
    }

    @Override
    public int init(
        long nMaxVarFrameLen,
        long loadFFTRound,
        long wnd,
        Logger logger
    ) {
        lastSlice = -1;
        this.logger = logger;
        // Publishes the frame length so that repeat actions such as the square wave size their
        // buffers to it.
        RepeatAction.sampleCount = nMaxVarFrameLen;

        // load library
        int s;
        try {
            System.loadLibrary("FrequencyDomain");
            s = 0;
        }catch (Throwable e){
            this.logger.DebugPrint("Init", e);
            // If loading fails, native initialisation is skipped and 40 is returned.
            s = 40;
        }


        if(s == 0){
            try {
                // The fields are reset without a native call, so a later request for silence on
                // either side counts as no change.
                playbackAction = SilentAction.getInstance();
                recordAction   = SilentAction.getInstance();
                // The block size is the larger of frame length and window. For frame 1024 and
                // window 2048, the call is InitSPSDK(2048, round, 2048).
                s = InitSPSDK(Math.max(nMaxVarFrameLen, wnd), loadFFTRound ,wnd);
                logger.DebugPrint("SuperPowerAudioControl", "InitSPSDK" + Math.max(nMaxVarFrameLen, wnd) + " " + loadFFTRound + " " + wnd);
                if(s != 0){
                    logger.DebugPrint("SuperPowerAudioControl", "InitSPSDK fail with "+s);
                }

            }catch (Throwable e){
                this.logger.DebugPrint("SPAudioCtrl", e);
                s = 39;
            }
        }

        return s;
    }



    @Override
    public int applyCleanParameters(NoiseMode noiseMode) {
        String NoiseModeName    = noiseMode.name();
        // Each NoiseParams entry is split across parallel arrays at the same index. For entry i,
        // cutoff goes to A[i], level to F[i] and kind to E[i]. No try block guards this call, so
        // native errors propagate to the caller.
        NoiseParams[] caCleanParmeters  = noiseMode.m_caCleanParmeters;

        double caCleanParamsA[] = new double[caCleanParmeters.length];
        double caCleanParamsB[] = new double[caCleanParmeters.length];
        double caCleanParamsC[] = new double[caCleanParmeters.length];
        double caCleanParamsD[] = new double[caCleanParmeters.length];
        int    caCleanParamsF[] = new int[caCleanParmeters.length];
        int    caCleanParamsE[] = new int[caCleanParmeters.length];
        for(int i = 0 ; i < caCleanParmeters.length; i++) {
            caCleanParamsA[i] = caCleanParmeters[i].cutoff;
            caCleanParamsB[i] = caCleanParmeters[i].ratio;
            caCleanParamsC[i] = caCleanParmeters[i].gain;
            caCleanParamsD[i] = caCleanParmeters[i].tolerance;
            caCleanParamsF[i] = caCleanParmeters[i].level;
            caCleanParamsE[i] = caCleanParmeters[i].kind;
        }

        return setCleanParmeters(
            NoiseModeName,
            caCleanParamsA,
            caCleanParamsB,
            caCleanParamsC,
            caCleanParamsD,
            caCleanParamsF,
            caCleanParamsE);
    }
    private native int doFftReal(float inputData[]);

    @Override
    public int readSampleSrc(ResultHolder<short[]> value) {
        // Returns 0 whatever the native call stores in value.
        value.value = GetSampleSrc();
        return 0;
    }

    @Override
    public int setPlaybackAction(Action next) {
        return swapPlaybackAction(next, null);
    }

    /**
     * When next is the current object, this returns 0 and cur is not touched. Otherwise the field
     * is updated before the native call, so it holds next even if applying it fails.
     */
    public int swapPlaybackAction(Action next, ResultHolder<Action> cur){
        if(playbackAction == next) return 0;
        if(cur != null) cur.value = playbackAction;
        playbackAction = next;
        return applyAction(false, next);
    }

    @Override
    public int equalize(double[] eqGain , int iSize,boolean bOpenEQ,double dVolumeScaleDB,int iDelay) {

        return setEqualizer(eqGain,iSize,bOpenEQ,dVolumeScaleDB,iDelay);

    }
    @Override
    public int fft(float[] inputData) {

        return doFftReal(inputData);
    }

    @Override
    public boolean isReady() {
        // Always reports ready without asking the engine.
        return true;
    }

    @Override
    public boolean hasNewSlice(double[] sampleScale) {
        long cur = GetSlice(sampleScale);
        // Only a strictly larger counter counts as new. If lastSlice is 5, a counter of 5 gives
        // false, while 7 gives true and stores 7.
        if(cur > lastSlice) {
            lastSlice = cur;
            return true;
        }
        return false;
    }

    @Override
    public int readSample(ResultHolder<short[]> value) {
        value.value = GetSample();
        return 0;
    }

    @Override
    public int setRecordAction(Action next) {
        return swapRecordAction(next, null);
    }

    public int swapRecordAction(Action next, ResultHolder<Action> cur){
        // Same identity rule as swapPlaybackAction. cur receives the previous action only when
        // it actually changes.
        if(recordAction == next) return 0;
        if(cur != null) cur.value = recordAction;
        recordAction = next;
        // The record side passes true as isPlain, where playback passes false.
        return applyAction(true, next);
    }

    @Override
    public long getDecreaseVolume() {
        // Passes the native value straight through, with no exception handling.
        return GetLastDecreaseVolume();
    }
}
