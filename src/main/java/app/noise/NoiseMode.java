/*
 * Three noise-cleaning modes, each pairing a display name with parallel arrays of algorithms and
 * parameters matched by index. No has none, and Simple has one default algorithm with default
 * parameters. Adaptive pairs a default algorithm with level 6 and a NullNoiseAlgo with default
 * parameters.
 */
package app.noise;

public enum NoiseMode {
    No("No", new NoiseAlgo[0], new NoiseParams[0]),
    Simple("Simple", new NoiseAlgo[]{new DefaultNoiseAlgo()}, new NoiseParams[]{new NoiseParams()}),
    Adaptive("Adaptive", new NoiseAlgo[]{new DefaultNoiseAlgo(), new NullNoiseAlgo()},
            new NoiseParams[]{new NoiseParams(6), new NoiseParams()});

    public String m_tDisplayName;
    public NoiseAlgo[] m_acCleanNoiseAlgo;
    public NoiseParams[] m_caCleanParmeters;

    NoiseMode(final String displayName, final NoiseAlgo[] cleanNoiseAlgo,
            final NoiseParams[] cleanParmeters) {
        m_tDisplayName = displayName;
        m_acCleanNoiseAlgo = cleanNoiseAlgo;
        m_caCleanParmeters = cleanParmeters;
    }

    @Override
    public String toString() {
        return m_tDisplayName;
    }

}
