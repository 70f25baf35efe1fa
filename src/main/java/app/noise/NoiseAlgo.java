package app.noise;

/**
 * Marker for the noise-cleaning algorithms a NoiseMode lists.
 */
public interface NoiseAlgo {
}
