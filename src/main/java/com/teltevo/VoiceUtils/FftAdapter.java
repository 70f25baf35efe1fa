/*
 * Adapts the control's float FFT to a double-array Processor. It copies the input to floats, runs
 * fft, and on status 0 copies the floats back into a new double array.
 */
package com.teltevo.VoiceUtils;

import app.api.ResultHolder;
import b.a.process.Processor;

public class FftAdapter implements Processor {
    AudioControl audioControl;

    public FftAdapter(AudioControl audioControl){
        this.audioControl = audioControl;
    }

    @Override
    public int apply(
        ResultHolder<double[]> result,
        double[] input
    ) {
        float[] raw = new float[input.length];
        for(int i = 0 ; i < input.length ; i++) raw[i] = (float)input[i];
        // The output is read back from raw, so fft must write its result into the array it is
        // given.
        int s = audioControl.fft(raw);
        // On a nonzero status, result.value is left as it was and only the status is returned.
        if(s == 0) {
            result.value = new double[input.length];
            for(int i = 0 ; i < input.length ; i++) result.value[i] = raw[i];

        }
        return s;
    }
}
