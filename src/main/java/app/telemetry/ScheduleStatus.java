package app.telemetry;

import app.api.JsonObject;

import java.util.Date;

/**
 * A G5 device's scheduler configuration: when it was read, and the schedule from the answer's
 * inner "data" object (referenceTime in ms of the UTC day; intervals and txTime as the server
 * gives them). Absent keys leave 0.
 */
public class ScheduleStatus {
    public Date updatedAt;
    public Date referenceTime;
    public int correlationNumSamples;
    public int correlationInterval;
    public int noiseNumSamples;
    public int noiseInterval;
    public int txTime;

    public ScheduleStatus(long time, JsonObject data) {
        updatedAt = new Date(time);
        referenceTime = new Date(data.has("referenceTime") ? data.getLong("referenceTime") : 0);
        if (data.has("correlationNumSamples")) {
            correlationNumSamples = data.getInt("correlationNumSamples");
        }
        if (data.has("correlationInterval")) {
            correlationInterval = data.getInt("correlationInterval");
        }
        if (data.has("noiseNumSamples")) {
            noiseNumSamples = data.getInt("noiseNumSamples");
        }
        if (data.has("noiseInterval")) {
            noiseInterval = data.getInt("noiseInterval");
        }
        if (data.has("txTime")) {
            txTime = data.getInt("txTime");
        }
    }
}
