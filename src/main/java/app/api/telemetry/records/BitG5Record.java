/*
 * Holds a BIT_G5 record: software and hardware check flags, a serial number and a file URL, on top
 * of the date, OK and corrupt flags kept by Record.
 */
package app.api.telemetry.records;

public class BitG5Record extends Record {

    public boolean swOk;

    public boolean hwOk;

    public String serialNumber;

    public String fileUrl;

    public BitG5Record(String serialNumber, long date, boolean isOk, boolean corrupt, boolean swOk, boolean hwOk,
            String fileUrl) {
        super(RecordType.BIT_G5, date, isOk, corrupt);
        this.swOk = swOk;
        this.hwOk = hwOk;
        this.serialNumber = serialNumber;
        this.fileUrl = fileUrl;
    }

}
