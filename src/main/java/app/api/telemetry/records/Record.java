/*
 * Serializable base for telemetry records: a type, a date, an OK flag and a corrupt flag, set in
 * the constructor and read through getters. Subclasses may overwrite the protected fields after
 * construction. toString puts the four values on separate lines.
 */
package app.api.telemetry.records;

import java.io.Serializable;
import java.util.Date;

public abstract class Record implements Serializable {

    // ---- Fields -----------------------------------------

    protected Date date;

    protected RecordType type;

    protected boolean ok;

    protected boolean corrupt;

    // ---- Constructor ------------------------------------

    public Record(RecordType type, long date, boolean ok, boolean corrupt) {
        this.type = type;
        // A date of -1 means none and stores null; any other value is read as epoch milliseconds.
        this.date = date == -1 ? null : new Date(date);
        this.ok = ok;
        this.corrupt = corrupt;
    }

    public Date getDate() {
        return date;
    }

    public RecordType getType() {
        return type;
    }

    public boolean isCorrupt() {
        return corrupt;
    }

    public boolean isOk() {
        return ok;
    }

    // ---- Methods ----------------------------------------

    @Override
    public String toString() {
        String text;
        super.toString();
        try {
            text = "" + type +
                    "\n" + date +
                    "\nis OK: " + ok +
                    "\nis corrupt: " + corrupt +
                    "\n";
        } catch (Throwable e) {
            // If building the text throws, the exception's message, which may be null, is returned
            // instead.
            text = e.getMessage();
        }
        return text;
    }

    public enum RecordType {
        BIT,
        BIT_G5,
        LOG,
        CORRUPT
    }

}
