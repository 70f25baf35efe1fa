/*
 * Holds a BIT record: five final pass flags, the measured noise, intensity and sample-size values,
 * and a file URL. The two shorter constructors chain into the full one. One fills in zero
 * measurements, and the other also marks the record corrupt.
 */
package app.api.telemetry.records;

import java.util.Date;

public class BitRecord extends Record {

    public final boolean noiseSyncOk;

    public final boolean noiseSampleOk;

    public final boolean intensitySampleOk;

    public final boolean sampleSizeOk;

    public final boolean awake;

    /**
     * Unlike the final pass flags, the measured values can be changed after construction.
     */
    public double noiseSync;

    public double noiseSample;

    public double intensitySample;

    public int sampleSize;

    public String fileUrl;

    /**
     * Corrupt form: every check flag is false, all measurements are zero and fileUrl is empty.
     */
    public BitRecord(String sensorId, boolean isOk, long inDate) {
        this(sensorId, isOk, inDate, false, false, false, false, false, 0, 0, 0, 0, "");
        // Set after delegating because the full constructor always passes false for corrupt to
        // Record.
        corrupt = true;
    }

    public BitRecord(String sensorId, boolean isOk, long inDate, boolean noiseSyncOk, boolean noiseSampleOk,
            boolean intensitySampleOk, boolean sampleSizeOk, boolean awake, double inNoiseSync, double inNoiseSample,
            double inIntensitySample, int inSampleSize, String fileUrl) {
        super(RecordType.BIT, inDate, isOk, false);

        // Replaces the date Record set, so an inDate of -1 gives new Date(-1), one millisecond
        // before the epoch, instead of null.
        date = new Date(inDate);

        this.noiseSyncOk = noiseSyncOk;
        this.noiseSampleOk = noiseSampleOk;
        this.intensitySampleOk = intensitySampleOk;
        this.sampleSizeOk = sampleSizeOk;
        this.awake = awake;
        noiseSync = inNoiseSync;
        noiseSample = inNoiseSample;
        intensitySample = inIntensitySample;
        sampleSize = inSampleSize;
        this.fileUrl = fileUrl;
    }

    /**
     * Same as the full form with noiseSync, noiseSample, intensitySample and sampleSize all zero.
     */
    public BitRecord(String sensorId, boolean isOk, long inDate, boolean noiseSyncOk, boolean noiseSampleOk,
            boolean intensitySampleOk, boolean sampleSizeOk, boolean awake, String fileUrl) {
        this(sensorId, isOk, inDate, noiseSyncOk, noiseSampleOk, intensitySampleOk, sampleSizeOk, awake, 0, 0, 0, 0, fileUrl);
    }

}
