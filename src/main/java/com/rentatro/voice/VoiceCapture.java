/*
 * Base for a blocking audio capture: takeCorrelationSample runs the whole cycle on the calling
 * thread and returns a numeric code, 0 on success. It checks the AudioControl, lets the subclass
 * prepare, allocates the sample buffer, applies the settings to the control and starts it. It then
 * polls until the state leaves Running, a poll fails or isTimedOut reports true. Each poll appends
 * recorded samples at bufferPos, may keep source chunks, and restarts or hard-resets the engine
 * when reads come back empty. After stopping, it runs analyze, fetchRawData and storeResult in
 * order, each only if every earlier step succeeded.
 */
package com.rentatro.voice;

import app.api.Filter;
import app.api.ResultHolder;
import b.a.log.Logger;
import app.noise.NoiseMode;
import com.prilavan.globals.AppGlobals;
import com.teltevo.VoiceUtils.AudioControl;
import com.teltevo.VoiceUtils.SuperPowerAudioControl;
import com.teltevo.VoiceUtils.signal.RecorderSetting;
import com.teltevo.VoiceUtils.signal.SquareWaveRepeat;
import com.rentatro.WorkerState;

import java.util.ArrayList;
import java.util.Locale;

public abstract class VoiceCapture implements Logger {
    /**
     * Index of the next free slot in buffer, and so the number of samples captured; reset to 0 at
     * the start of each capture.
     */
    protected int bufferPos;
    /**
     * Written under stateLock; the poll loop ends as soon as it is no longer Running.
     */
    private ResultHolder<WorkerState> state = new ResultHolder<>( WorkerState.Idle );
    private final Object stateLock = new Object();
    /**
     * Cleared at capture start; if it is true after the loop, analyze is skipped and the result
     * becomes 30.
     */
    public ResultHolder<Boolean> aborted = new ResultHolder<>();
    protected Filter filter = null;
    protected int timeoutSec = 5;
    protected int squareWaveDelayMs = 0;
    /**
     * Consecutive empty polls; drives the engine restart in pollRecorder.
     */
    private int silentCount = 0;
    /**
     * Restarts since the last read that returned data; above 3, every empty poll also hard-resets
     * the engine.
     */
    private int resetCount = 0;

    /**
     * Source reads collected while isAccumulating is true.
     */
    protected ArrayList<short[]> chunks = new ArrayList<>();
    protected short[] buffer = null;

    protected VoiceSettings settings;
    protected AudioControl audioControl = new SuperPowerAudioControl();

    public VoiceCapture(VoiceSettings settings) {
        this.settings = settings;
        this.audioControl.init( 8000, 2048, 8000, this );
    }

    private int pollRecorder(boolean isRecord, long startTime) throws InterruptedException {
        int nRc = 0;

        ResultHolder<Integer> recorderDataSize = new ResultHolder<>( 0 );
        ResultHolder<short[]> shorts;

        boolean accumulating = isAccumulating();

        int availableLength =  buffer.length - bufferPos - 1;

        // startTime is the loop's own start time passed in. The
        // square wave is set only when recording.
        if (isRecord && System.currentTimeMillis() >= this.squareWaveDelayMs + startTime)
        {
            this.audioControl.setPlaybackAction( SquareWaveRepeat.getInstance() );
        }

        // A non-zero overflow code skips both reads and is returned as the poll result, which ends
        // the capture loop.
        if ( (nRc = checkOverflow( startTime, isRecord )) == 0 ) {
            shorts = new ResultHolder<>();
            recorderDataSize.value = 0;
            nRc = this.audioControl.readSample( shorts );
            if(nRc == 0 && shorts.value != null)
            {
                if(availableLength< shorts.value.length)
                    AppGlobals.log( "TakeSampleRecord, getRecordedData need more " + (shorts.value.length - availableLength) );
               // bufferPos advances by the read length, so buffer[0..bufferPos) holds the samples
               // in arrival order.
               System.arraycopy( shorts.value, 0, buffer,  bufferPos, (recorderDataSize.value = shorts.value.length) );
               bufferPos += recorderDataSize.value;
                onBuffer( shorts.value );

            }

            shorts = new ResultHolder<>();
            // The source read runs only when readSample succeeded, so its error code is kept.
            if(nRc == 0)
                nRc = this.audioControl.readSampleSrc( shorts );
            if(nRc == 0 && accumulating && shorts.value != null)
                chunks.add( shorts.value );

        }

        if(nRc != 0)
            AppGlobals.log( "cVoice.GetRecorderData error " + nRc );

        if(nRc == 0) {
            boolean isSilent = false;
            if ( recorderDataSize.value == 0 ) {
                // no data from the recorder: wait, then reset or restart it if it stays silent
                Thread.sleep( 100 );
                // After more than three restarts without data, each further empty poll hard-resets
                // the engine until a read returns samples.
                if ( this.resetCount > 3 ) {
                    this.audioControl.hardResetEngine();
                    AppGlobals.log( "thread: " + Thread.currentThread().getName() + " Hard reset" );
                }

                // silentCount is tested before it is incremented, so the first restart comes on
                // the 10th empty poll in a row, about a second with the 100 ms sleeps. After a
                // restart it counts from 1, so the next restart comes nine polls later. Recording
                // polls pass 2000 to start; other polls pass -1.
                if ( this.silentCount > 8 ) {
                    silentCount = 0;
                    this.resetCount++;
                    this.audioControl.start( isRecord ? 2000 : -1 );

                    AppGlobals.log( "thread: " + Thread.currentThread().getName() );
                }

                this.silentCount++;
            } else {
                // Any data clears both counters, so only unbroken silence leads to a restart.
                this.silentCount = 0;
                this.resetCount = 0;

                nRc = processFrame();
                if(nRc == 0) {
                    long decrease = this.audioControl.getDecreaseVolume();

                    // In continuous mode, a volume decrease below 10 marks the frame silent; the
                    // settings are updated on every frame either way.
                    if (isContinuous() && decrease < 10)
                        isSilent = true;

                    this.settings.updateSilence( isSilent, decrease );

                    // After 4 s of continuous capture, the level comes from the volume ratio:
                    // volume 5 of a maximum of 10 gives 8.0 * 0.5 = 4.0.
                    if (isContinuous() && 4000 < System.currentTimeMillis() - startTime) {
                        double volume = this.settings.getVolume();
                        double maxVolume = this.settings.getMaxVolume();

                        this.audioControl.setPlaybackAction( RecorderSetting.of( 8.0 * (volume / maxVolume), 20.0 ) );

                        if (this.settings.isRepeat())
                            this.audioControl.setRecordAction( RecorderSetting.of( 8.0 * (volume / maxVolume), 20.0 ) );
                    }
                }
            }
        }

        return nRc;
    }

    public abstract int prepare();

    protected abstract boolean isAccumulating();

    protected abstract int checkOverflow(long startTime, boolean isRecord);

    protected abstract int processFrame();

    protected abstract int onBuffer(short[] buffer);

    protected abstract boolean isTimedOut(long startTime);

    protected abstract boolean isContinuous();

    protected abstract int analyze();

    protected abstract int fetchRawData(ResultHolder<byte[]> data);

    protected abstract int fetchSettings(ResultHolder<Integer> sampleCount, ResultHolder<NoiseMode> calcMode, ResultHolder<Integer> sampleRate);

    protected abstract int storeResult(byte[] rawData);

    /**
     * Returns 40 when the control is absent or not ready, which makes takeCorrelationSample skip
     * prepare and the poll loop.
     */
    private int checkControl() {
        if(this.audioControl == null)
        {
            AppGlobals.log( "cVoice is null" );
            return 40;
        }

        if( !this.audioControl.isReady()) {
            AppGlobals.log( "cVoice is not OK" );
            return 40;
        }

        return 0;
    }

    @Override
    public void DebugPrint(String tag, String msg) {
        AppGlobals.log( String.format( Locale.getDefault(), "[%s]: %s", tag, msg ) );
    }

    @Override
    public void DebugPrint(String tag, Throwable exception) {
        AppGlobals.logError( exception );
    }

    public int takeCorrelationSample(ResultHolder<byte[]> outData)
    {
        int nRc = 0;

        // Reset before the try, so the overflow check and analyze see only this capture's samples.
        bufferPos = 0;

        try {
            synchronized ( this.stateLock ) {
                this.state.value = WorkerState.Running;
            }

            aborted.value = false;

            if ( (nRc = checkControl()) == 0 )
                nRc = prepare();

            if ( nRc == 0 ) {
                buffer = new short[ 3145728 ];

                ResultHolder<Integer> sampleCount = new ResultHolder<>();
                ResultHolder<NoiseMode> calcMode = new ResultHolder<>();
                ResultHolder<Integer> sampleRate = new ResultHolder<>();

                nRc = fetchSettings( sampleCount, calcMode, sampleRate );

                // A positive buffer size in the settings overrides the sample count from
                // fetchSettings.
                if(settings.getBufferSize() > 0)
                    sampleCount.value = settings.getBufferSize();

                this.audioControl.applyCleanParameters( calcMode.value );

                if ( this.settings.getEnergies() != null )
                    this.audioControl.equalize( this.settings.getEnergies(), sampleCount.value, this.settings.isEqualizerEnabled(), this.settings.getDurationMs() / 1000.0, sampleRate.value);


                // The control starts only if fetchSettings returned 0; otherwise nRc stays
                // non-zero and the loop never runs.
                if ( nRc == 0 )
                    this.audioControl.start( -1 );

                long startTime = System.currentTimeMillis();

                // Each pass gives isRecord as false, so the square-wave and 2000 ms restart paths
                // in pollRecorder are not taken here.
                while ( this.state.value == WorkerState.Running && nRc == 0 && !isTimedOut(startTime) )
                    nRc = pollRecorder( false, startTime );
            }

            // Stopped before analysis so no more data arrives; the finally block stops it again to
            // cover the exception path.
            this.audioControl.stop();

            if ( nRc == 0 && !aborted.value )
                nRc = analyze();

            if ( nRc == 0 )
                nRc = fetchRawData( outData );

            synchronized ( this.stateLock ) {
                this.state.value = WorkerState.Idle;
            }
        } catch ( Throwable ex ) {
            AppGlobals.logError( ex );
            // Any throw inside the capture, including from prepare or analyze, returns 39.
            nRc =39;
        } finally {
            this.audioControl.stop();
        }

        // An aborted capture with no other error returns 30; analysis was already skipped.
        if ( nRc == 0 && aborted.value )
            nRc = 30;

        // storeResult runs only when raw data is present, and it sits outside the try, so its
        // errors are not turned into 39 here.
        if(nRc == 0 && outData.value != null)
            nRc = storeResult( outData.value );

        int maxVolume = this.settings.getMaxVolume();
        int volume = this.settings.getVolume();

        AppGlobals.log( String.format( "Volume level %d [%d%%]", volume, 100 * volume / maxVolume ) );

        AppGlobals.log( "TakeCorrelationSampleRecord terminated with nRc=" + nRc );

        return nRc;
    }
}
