package app.api;

/**
 * Smooths the band energies of each audio slice and rates the capture from them: the intensity is
 * the mean energy of the steadiest band, the quality how steady that band stayed (1 = constant).
 */
public class Filter {
    private final int bands;
    private final int window;
    private final double[] sum;
    private final double[] sumSquares;
    private final double[][] history;
    private int count = 0;

    /**
     * @param bands  energy values per slice
     * @param window slices in the moving average, or -1 for every slice of the capture
     */
    public Filter(int bands, int window) {
        this.bands = bands;
        this.window = window;
        sum = new double[bands];
        sumSquares = new double[bands];
        history = window > 0 ? new double[bands][window] : null;
    }

    /**
     * Adds one slice and writes each band's current mean into out; in and out may be one array.
     */
    public void process(double[] in, double[] out) {
        int n = Math.min(bands, in.length);
        int slot = history != null ? count % window : 0;

        for (int i = 0; i < n; i++) {
            if (history != null) {
                if (count >= window) {
                    sum[i] -= history[i][slot];
                    sumSquares[i] -= history[i][slot] * history[i][slot];
                }
                history[i][slot] = in[i];
            }
            sum[i] += in[i];
            sumSquares[i] += in[i] * in[i];
        }
        count++;

        int used = history != null ? Math.min(count, window) : count;
        for (int i = 0; i < Math.min(bands, out.length); i++) {
            out[i] = sum[i] / used;
        }
    }

    /**
     * Returns 0, or 3 when no slice was processed (then all results are 0, band -1).
     */
    public int compute(ResultHolder<Double> intensity, ResultHolder<Double> quality, ResultHolder<Integer> band) {
        intensity.value = 0.0;
        quality.value = 0.0;
        band.value = -1;

        int used = history != null ? Math.min(count, window) : count;
        if (used == 0) {
            return 3;
        }

        double bestSpread = Double.MAX_VALUE;
        for (int i = 0; i < bands; i++) {
            double mean = sum[i] / used;
            if (mean <= 0) {
                continue;
            }
            // relative standard deviation of the band over the slices
            double spread = Math.sqrt(Math.max(0, sumSquares[i] / used - mean * mean)) / mean;
            if (spread < bestSpread) {
                bestSpread = spread;
                band.value = i;
                intensity.value = mean;
                quality.value = 1.0 / (1.0 + spread);
            }
        }
        return 0;
    }
}
