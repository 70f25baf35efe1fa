package app.api;

import b.a.log.FileLogger;
import b.a.log.Logger;

/**
 * Shared error sink: log(Throwable) goes to the day's log file once the client has opened it, and
 * to the logger set here; with neither, to standard error.
 */
public class ErrorLog {

    private static final ErrorLog instance = new ErrorLog();

    private volatile Logger logger = null;

    private ErrorLog() {
    }

    public static ErrorLog getInstance() {
        return instance;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public static void log(Throwable error) {
        FileLogger file = FileLogger.getInstance();
        Logger current = instance.logger;
        if (file != null) {
            file.DebugPrint("ERROR_LOG", error);
        }
        if (current != null) {
            current.DebugPrint("ERROR_LOG", error);
        } else if (file == null) {
            error.printStackTrace();
        }
    }
}
