package app.api.telemetry.records;

import app.sample.GeoPoint;

import java.sql.Time;
import java.util.Date;

public class LogRecord extends Record {

    public final String simNumber;

    public final double batteryVoltage;

    public final Date endRecordTime;

    public final Time[] recordingTimes;

    public final GeoPoint location;

    public final String hardVersion;
    public final String firmwareVersion;
    public final String modemSignal;

    public final boolean ftpOk;
    public final boolean modemClosedOk;
    public final boolean csqOk;
    public final boolean batteryOk;

    /**
     * Form for unreadable entries: empty strings, zero numbers and false flags, then corrupt is
     * set because the full constructor always passes false.
     */
    public LogRecord(boolean isOk, long inDate) {
        this(isOk, inDate, "", 0, 0, 0, 0, 0, 0, 0, "", "", "", false, false, false, false);
        corrupt = true;
    }

    /**
     * The flag parameters come in the order csq, battery, FTP, modem, which differs from the field order.
     * Callers must follow the parameters.
     */
    public LogRecord(boolean isOk, long inDate, String simNumber, double batteryVoltage, long endRecordTime, long time1,
            long time2, long time3, double lat, double lng, String hardVersion, String firmwareVersion, String modemSignal,
            boolean csqOk, boolean batteryOk, boolean ftpOk, boolean modemClosedOk) {
        super(RecordType.LOG, inDate, isOk, false);

        this.simNumber = simNumber;
        this.batteryVoltage = batteryVoltage;
        // As with Record's date, -1 means no end record time and gives null.
        this.endRecordTime = endRecordTime == -1 ? null : new Date(endRecordTime);

        recordingTimes = new Time[3];
        recordingTimes[0] = new Time(time1);
        recordingTimes[1] = new Time(time2);
        recordingTimes[2] = new Time(time3);

        // GeoPoint takes longitude first, while the parameters arrive as lat, lng.
        location = new GeoPoint(lng, lat);

        this.hardVersion = hardVersion;
        this.firmwareVersion = firmwareVersion;
        this.modemSignal = modemSignal;

        this.ftpOk = ftpOk;
        this.modemClosedOk = modemClosedOk;
        this.csqOk = csqOk;
        this.batteryOk = batteryOk;
    }

}
