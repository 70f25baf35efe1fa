package app.api;

import java.util.Arrays;

/**
 * Estimates how likely a capture holds a leak: a leak is a continuous noise, so the loudness of
 * its frames stays near the median, while silence, steps and knocks do not.
 */
public class Analyzer {
    private static final int FRAME = 800;       // 0.1 s at 8 kHz

    /**
     * The probability (0..1) is the share of frames whose RMS lies within half to twice the median
     * frame RMS; 0 for silence. Returns 0, or 3 for a range outside the buffer.
     */
    public static int estimate(short[] buffer, int from, int to, ResultHolder<Double> probability) {
        probability.value = 0.0;
        if (from < 0 || to > buffer.length || from > to) {
            return 3;
        }

        int frames = (to - from) / FRAME;
        if (frames == 0) {
            return 0;
        }

        double[] rms = new double[frames];
        for (int f = 0; f < frames; f++) {
            double sum = 0;
            for (int i = from + f * FRAME; i < from + (f + 1) * FRAME; i++) {
                sum += (double) buffer[i] * buffer[i];
            }
            rms[f] = Math.sqrt(sum / FRAME);
        }

        double[] sorted = rms.clone();
        Arrays.sort(sorted);
        double median = sorted[frames / 2];
        if (median <= 0) {
            return 0;
        }

        int steady = 0;
        for (double value : rms) {
            if (value >= median / 2 && value <= median * 2) {
                steady++;
            }
        }
        probability.value = (double) steady / frames;
        return 0;
    }
}
