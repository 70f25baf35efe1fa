package app.api.telemetry.records;

import java.util.Date;

public class BitRecord extends Record {

    public final boolean enabled;

    public final boolean confirmed;

    public final boolean manual;

    public final boolean ignored;

    public final boolean locked;

    public double lowerBound;

    public double upperBound;

    public double scale;

    public int code;

    public String note;

    /**
     * Form for records that could not be read. All detail fields are zero or empty, and corrupt is
     * set afterwards because the full constructor always passes false.
     */
    public BitRecord(String inType, boolean isOk, long inDate) {
        this(inType, isOk, inDate, false, false, false, false, false, 0, 0, 0, 0, "");
        corrupt = true;
    }

    public BitRecord(String inType, boolean isOk, long inDate, boolean enabled, boolean confirmed, boolean manual,
            boolean ignored, boolean locked, double inLowerBound, double inUpperBound, double inScale, int inCode,
            String note) {
        super(RecordType.BIT, inDate, isOk, false);

        // Replaces the date set by Record, so -1 is not mapped to null here: every inDate becomes
        // a Date.
        date = new Date(inDate);

        this.enabled = enabled;
        this.confirmed = confirmed;
        this.manual = manual;
        this.ignored = ignored;
        this.locked = locked;
        lowerBound = inLowerBound;
        upperBound = inUpperBound;
        scale = inScale;
        code = inCode;
        this.note = note;
    }

    /**
     * Same as the full form with bounds, scale and code all zero.
     */
    public BitRecord(String inType, boolean isOk, long inDate, boolean enabled, boolean confirmed, boolean manual,
            boolean ignored, boolean locked, String note) {
        this(inType, isOk, inDate, enabled, confirmed, manual, ignored, locked, 0, 0, 0, 0, note);
    }

}
