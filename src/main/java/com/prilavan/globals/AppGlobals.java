/*
 * Process-wide holder for the main activity and for the ProjectHost that log messages go to; the
 * static log and logError reach that host through one shared instance.
 */
package com.prilavan.globals;

import java.io.PrintWriter;
import java.io.StringWriter;

public class AppGlobals {
    
    /**
     * Created when the class loads and never reassigned, so getInstance always returns this
     * object.
     */
    private static AppGlobals instance = new AppGlobals();
    private MainActivity activity;
    /**
     * Until setLogger runs, log and logError drop their messages silently.
     */
    private ProjectHost logger;

    public static void log(String message) {
        AppGlobals globals = AppGlobals.instance;
        if (globals != null) {
            ProjectHost logger = globals.getLogger();
            if (logger != null) {
                logger.logMessage(message);
            }
        }
    }

    public static void logError(Throwable error) {
        if (AppGlobals.instance != null) {
            StringWriter stringWriter = new StringWriter();
            // The full stack trace, not just the message, becomes one log entry.
            error.printStackTrace(new PrintWriter(stringWriter));
            log(stringWriter.toString());
        }
    }

    public static AppGlobals getInstance() {
        return instance;
    }

    public MainActivity getActivity() {
        return this.activity;
    }

    public void setActivity(MainActivity page) {
        this.activity = page;
    }

    public void setLogger(ProjectHost projectHost) {
        this.logger = projectHost;
    }
    public ProjectHost getLogger() {
        return this.logger;
    }

}
