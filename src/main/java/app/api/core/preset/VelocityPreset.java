package app.api.core.preset;

import app.api.ResultHolder;

/**
 * Energy band layouts for the acoustic capture, one per class of sound velocity in the pipe: the
 * slower sound travels in the pipe (plastic), the lower the frequencies a leak noise keeps.
 */
public class VelocityPreset {
    public final double m_nVelocity;                            // sound velocity in the pipe, m/s
    public final int[] m_naFilters;                             // band centre frequencies, Hz

    // Six bands each, one per energy value of a slice; all below the 4 kHz Nyquist limit of 8 kHz.
    private static final VelocityPreset[] PRESETS = {
            new VelocityPreset(400, new int[]{100, 160, 250, 400, 630, 1000}),      // PE, PVC
            new VelocityPreset(1000, new int[]{200, 315, 500, 800, 1250, 2000}),    // asbestos cement, lined iron
            new VelocityPreset(1300, new int[]{250, 400, 630, 1000, 1600, 2500})    // steel, cast iron
    };

    private VelocityPreset(double velocity, int[] filters) {
        m_nVelocity = velocity;
        m_naFilters = filters;
    }

    /**
     * Picks the preset whose velocity is nearest to the given one; always 0.
     */
    public static int getVelocityPreset(double velocity, ResultHolder<VelocityPreset> preset) {
        VelocityPreset best = PRESETS[0];
        for (VelocityPreset candidate : PRESETS) {
            if (Math.abs(candidate.m_nVelocity - velocity) < Math.abs(best.m_nVelocity - velocity)) {
                best = candidate;
            }
        }
        preset.value = best;
        return 0;
    }
}
