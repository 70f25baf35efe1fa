package app.api;

import b.a.log.Logger;
import b.a.process.Processor;

/**
 * Refines intensity and quality by correlating the magnitude spectra of consecutive blocks of the
 * capture: a leak is a steady noise, so its spectra correlate from block to block, while passing
 * noise does not. The intensity is the root of the mean cross-power of those block pairs.
 */
public class Correlator {
    private static final int BLOCK = 2048;      // the FFT length the audio engine is set up with

    private final Logger logger;
    private final Processor fft;

    public Correlator(Logger logger, Processor fft) {
        this.logger = logger;
        this.fft = fft;
    }

    /**
     * Returns 0, the FFT's status, or 3 when fewer than two blocks were captured (results 0).
     */
    public int correlate(short[] buffer, int length, ResultHolder<Double> intensity, ResultHolder<Double> quality) {
        intensity.value = 0.0;
        quality.value = 0.0;

        int blocks = Math.min(length, buffer.length) / BLOCK;
        if (blocks < 2) {
            return 3;
        }

        double[] previous = null;
        double crossPower = 0;
        double correlation = 0;
        for (int b = 0; b < blocks; b++) {
            double[] input = new double[BLOCK];
            for (int i = 0; i < BLOCK; i++) {
                // Hann window over samples scaled to -1..1
                double hann = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (BLOCK - 1));
                input[i] = hann * buffer[b * BLOCK + i] / 32768.0;
            }

            ResultHolder<double[]> spectrum = new ResultHolder<>();
            int status = fft.apply(spectrum, input);
            if (status != 0 || spectrum.value == null) {
                logger.DebugPrint("Correlator", "fft failed with " + status);
                return status != 0 ? status : 3;
            }

            // bins 1..N/2-1 as (re, im) pairs; the DC bin is skipped
            double[] magnitude = new double[BLOCK / 2 - 1];
            for (int k = 1; k < BLOCK / 2; k++) {
                double re = spectrum.value[2 * k];
                double im = spectrum.value[2 * k + 1];
                magnitude[k - 1] = Math.sqrt(re * re + im * im);
            }

            if (previous != null) {
                crossPower += crossPower(previous, magnitude);
                correlation += pearson(previous, magnitude);
            }
            previous = magnitude;
        }

        intensity.value = Math.sqrt(crossPower / (blocks - 1));
        quality.value = Math.max(0, correlation / (blocks - 1));
        return 0;
    }

    private static double crossPower(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += a[i] * b[i];
        }
        return sum / a.length;
    }

    private static double pearson(double[] a, double[] b) {
        double meanA = 0, meanB = 0;
        for (int i = 0; i < a.length; i++) {
            meanA += a[i];
            meanB += b[i];
        }
        meanA /= a.length;
        meanB /= b.length;

        double ab = 0, aa = 0, bb = 0;
        for (int i = 0; i < a.length; i++) {
            ab += (a[i] - meanA) * (b[i] - meanB);
            aa += (a[i] - meanA) * (a[i] - meanA);
            bb += (b[i] - meanB) * (b[i] - meanB);
        }
        return aa > 0 && bb > 0 ? ab / Math.sqrt(aa * bb) : 0;
    }
}
