package app.api.telemetry.records;

public class BitG5Record extends Record {

    public boolean flagged;

    public boolean repaired;

    public String title;

    public String comment;

    /**
     * Unlike the BIT and LOG records, corrupt is given directly by the caller.
     */
    public BitG5Record(String title, long date, boolean isOk, boolean corrupt, boolean flagged, boolean repaired,
            String comment) {
        super(RecordType.BIT_G5, date, isOk, corrupt);
        this.flagged = flagged;
        this.repaired = repaired;
        this.title = title;
        this.comment = comment;
    }

}
