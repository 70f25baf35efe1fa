/*
 * Record of the given type and date, marked neither OK nor corrupt.
 */
package app.api.telemetry.records;

public class BasicRecord extends Record {

    // ---- Constructor ------------------------------------

    public BasicRecord(RecordType type, long date) {
        super(type, date, false, false);
    }

}
