/*
 * Noise parameters in one of two forms marked by kind. Kind 0 is the cutoff, ratio, gain and
 * tolerance set, defaulting to 7, 7, 7 and 0.001. Kind 1 is a single level.
 */
package app.noise;

public class NoiseParams {

    public double cutoff;
    public double ratio;
    public double gain;
    public double tolerance;

    public int kind;
    public int level;

    public NoiseParams() {
        this(7, 7, 7, 0.001);
    }

    public NoiseParams(double cutoff, double ratio, double gain, double tolerance) {
        this.cutoff = cutoff;
        this.ratio = ratio;
        this.gain = gain;
        this.tolerance = tolerance;
        kind = 0;
    }

    /**
     * The level form leaves the four doubles at zero.
     */
    public NoiseParams(int level) {
        this.level = level;
        kind = 1;
    }
}
