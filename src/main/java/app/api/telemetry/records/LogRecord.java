package app.api.telemetry.records;

import app.sample.GeoPoint;

import java.sql.Time;
import java.util.Date;

public class LogRecord extends Record {

    public final String message;

    public final double size;

    public final Date logDate;

    public final Time[] times;

    public final GeoPoint location;

    public final String source;
    public final String target;
    public final String detail;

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
    public LogRecord(boolean isOk, long inDate, String message, double size, long logDate, long time1, long time2,
            long time3, double lat, double lng, String source, String target, String detail, boolean csqOk, boolean batteryOk,
            boolean ftpOk, boolean modemClosedOk) {
        super(RecordType.LOG, inDate, isOk, false);

        this.message = message;
        this.size = size;
        // As with Record's date, -1 means no log date and gives null.
        this.logDate = logDate == -1 ? null : new Date(logDate);

        times = new Time[3];
        times[0] = new Time(time1);
        times[1] = new Time(time2);
        times[2] = new Time(time3);

        // GeoPoint takes longitude first, while the parameters arrive as lat, lng.
        location = new GeoPoint(lng, lat);

        this.source = source;
        this.target = target;
        this.detail = detail;

        this.ftpOk = ftpOk;
        this.modemClosedOk = modemClosedOk;
        this.csqOk = csqOk;
        this.batteryOk = batteryOk;
    }

}
