/*
 * Noise algorithm whose no-arg constructor forwards cutoff 50, overlaps 12 and 4, and highPass 1.
 */
package app.noise;

public class DefaultNoiseAlgo implements NoiseAlgo {

    public DefaultNoiseAlgo(){
        this(50.0, 12, 4, 1);
    }

    public DefaultNoiseAlgo(double cutoff, double analysisOverlap, double filterOverlap, double highPass){

    }

}
