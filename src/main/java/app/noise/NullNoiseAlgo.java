/*
 * NoiseAlgo with no members of its own, used as Adaptive's second algorithm.
 */
package app.noise;

public class NullNoiseAlgo implements NoiseAlgo {
}
