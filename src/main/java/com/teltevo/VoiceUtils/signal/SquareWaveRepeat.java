package com.teltevo.VoiceUtils.signal;

public class SquareWaveRepeat extends RepeatAction {
    private SquareWaveRepeat(){
        super(buildSquareWave(), sampleCount);
    }

    private static short[] squareWave;
    private static volatile SquareWaveRepeat instance;
    private static volatile long cachedCount;

    private static short[] buildSquareWave(){
        // Returns null while sampleCount is still -1, meaning init has not run.
        if(sampleCount == -1) return null;
        int s = 2;
        // For example, 48000 samples gives N = 12, so the period is 24 samples. Below 4000, N is 0
        // and every sample becomes negative.
        long N = sampleCount / 2000 / s; // samples per half period
        squareWave = new short[(int)sampleCount];
        short positive = Short.MAX_VALUE;
        short negative = Short.MIN_VALUE;
        int t = 0;
        for (int i = 0; i < squareWave.length; ++i) {
            squareWave[i] = t < N ? positive : negative;
            if (++t >= N * 2) t = 0;
        }
        return squareWave;
    }

    private static Object lock = new Object();
    public static SquareWaveRepeat getInstance(){
        // The cached instance is rebuilt whenever sampleCount changes after it was built.
        // cachedCount changes only after instance is replaced, so a caller that sees the new count
        // also gets the new instance.
        if(instance == null || cachedCount != sampleCount){
            synchronized (lock){
                if(instance == null || cachedCount != sampleCount){
                    instance = new SquareWaveRepeat();
                    cachedCount = instance.repeatCount;
                }
            }
        }

        return instance;
    }
}
