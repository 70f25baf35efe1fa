/*
 * Keeps a smoothed position and its variance: update blends each new fix into the estimate,
 * estimate extrapolates from that state without changing it, and reset reseeds everything from one
 * fix. A negative variance marks that no fix has arrived yet, and initialized gates estimate.
 */
package app.api;

/**
 * Simple Kalman filter that smooths position fixes and predicts the position at a later time.
 */
public class GpsFilter {
    private float noise;
    private double estX;
    private double estY;
    private float variance;
    private double measX;
    private double measY;
    private float accuracy;
    private long timeOffset;
    private long lastTime;
    private boolean initialized = false;

    public GpsFilter(float noise) {
        this.noise = noise;
        // A negative variance sends the next update into its first-fix branch.
        variance = -1;
    }

    public void update(double latitude, double longitude, float accuracy, long timeStamp) {
        measX = latitude;
        measY = longitude;
        // Clamping accuracy to at least 1 keeps the gain denominator above zero.
        this.accuracy = accuracy < 1f ? 1f : accuracy;
        if (variance < 0) {
            lastTime = timeStamp;
            estX = latitude;
            estY = longitude;
            variance = this.accuracy * this.accuracy;
            timeOffset = 0;
            initialized = true;
        } else {
            timeOffset = timeStamp - lastTime;
            // A fix with an equal or earlier timestamp adds no variance and leaves lastTime
            // unchanged.
            if (timeOffset > 0) {
                // Growth is timeOffset*noise²/1000, so 2000 time units at noise 3 add 18.
                variance += timeOffset * noise * noise / 1000;
                lastTime = timeStamp;
            }
            // With variance 25 and accuracy 5, k = 25/50 = 0.5, so the estimate moves halfway to
            // the fix and variance drops to 12.5.
            float k = variance / (variance + this.accuracy * this.accuracy);
            estX += k * (latitude - estX);
            estY += k * (longitude - estY);
            variance = (1 - k) * variance;
        }
    }

    public boolean estimate(long timeStamp, ResultHolder<Double> estLat, ResultHolder<Double> estLon, ResultHolder<Float> accuracy) {
        if (initialized) {
            // Adds the offset seen by the last update to the time since lastTime.
            float elapsed = (timeStamp - lastTime) + timeOffset;
            float minVar = elapsed * noise * noise / 1000 + variance;
            float kalmanGain = minVar / (minVar + this.accuracy * this.accuracy);
            float kp = variance / (variance + this.accuracy * this.accuracy);

            estLat.value = estX + kalmanGain * (measX - estX) / (1 - kp);
            estLon.value = estY + kalmanGain * (measY - estY) / (1 - kp);
            accuracy.value = this.accuracy;
        }
        // Before the first update or reset, the holders are left untouched and false is returned.
        return initialized;
    }

    public void reset(double latitude, double longitude, float accuracy, long timeStamp) {
        estX = latitude;
        estY = longitude;
        variance = accuracy * accuracy;
        lastTime = timeStamp;
        measX = latitude;
        measY = longitude;
        this.accuracy = accuracy < 1f ? 1f : accuracy;
        initialized = true;
    }
}
