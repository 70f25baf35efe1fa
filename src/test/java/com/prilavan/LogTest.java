/*
 * Checks that the app writes its log to a text file for each day in its external files directory.
 * After sign-in, two clients' start-up lines must appear there, and then an exception passed to
 * ErrorLog.log. todaysLog rebuilds today's file name and is polled until the expected text shows.
 */
package com.prilavan;

import android.content.Context;

import app.api.ErrorLog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class LogTest extends AppTestBase {

    /** The day's log file as it reads now; empty while it is not written. */
    static String todaysLog(Context context) {
        // The name joins Log_, today's date as eight digits (year, month, day) and .txt, so it
        // names the file for the device's current day.
        File file = new File(context.getExternalFilesDir(null), "Log_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt");
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void clientOptionsAndErrorLinesReachTheDaysFile() {
        signIn("installer@example.com", "install123");
        waitFor("the map", () -> shown(R.id.mapView) && !shown(R.id.buttonLogin));
        waitFor("the client's and the options' lines in the day's file", () -> {
            String log = todaysLog(app);
            return log.contains("ACME_INST_CLIENT: init success.") && log.contains("APP_INST_CLIENT: fetch path: ");
        });
        ErrorLog.log(new IllegalStateException("filter rebuild failed"));
        waitFor("the error in the day's file", () -> todaysLog(app).contains("filter rebuild failed"));
    }
}
