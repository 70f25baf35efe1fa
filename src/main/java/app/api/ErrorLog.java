package app.api;

import b.a.log.Logger;

/**
 * Shared error sink: log(Throwable) goes to the logger set here, or to standard error without one.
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
        Logger current = instance.logger;
        if (current != null) {
            current.DebugPrint("ERROR_LOG", error);
        } else {
            error.printStackTrace();
        }
    }
}
