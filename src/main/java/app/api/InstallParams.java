/*
 * Holds the arguments of one install as final fields, assigned once by the constructor in
 * parameter order.
 */
package app.api;

import app.leak.model.Sensor;
import app.sample.GeoPoint;

/**
 * The arguments of an install answered with BUSY_DEVICE, kept for retryLastInstall.
 */
public class InstallParams {
    public final int sensorId;
    public final int sopId;
    public final GeoPoint location;
    public final String mac;
    public final String comment;
    public final String streetAddress;
    public final String template;
    public final Sensor.SensorType sensorType;
    public final Sensor.SyncType syncMethod;
    public final Sensor.InstallationType installType;
    public final boolean isPressure;

    /**
     * Stores each argument as given: the GeoPoint and enum references are kept, not copied, so a
     * later change to that GeoPoint shows here.
     */
    public InstallParams(int sensorId, int sopId, GeoPoint location, String mac, String comment, String streetAddress, String template,
            Sensor.SensorType sensorType, Sensor.SyncType syncMethod, Sensor.InstallationType installType, boolean isPressure) {
        this.sensorId = sensorId;
        this.sopId = sopId;
        this.location = location;
        this.mac = mac;
        this.comment = comment;
        this.streetAddress = streetAddress;
        this.template = template;
        this.sensorType = sensorType;
        this.syncMethod = syncMethod;
        this.installType = installType;
        this.isPressure = isPressure;
    }
}
