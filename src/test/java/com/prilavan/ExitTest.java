/*
 * Checks the two ways of leaving the app. The first is the worker's foreground notification: its
 * tap brings the main activity back and its first action shuts the app down. The second is Back on
 * the map, which asks first. Both ending paths share one check: the CInstallWorker service is
 * stopped and the activity is finishing.
 */
package com.prilavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.prilavan.globals.CInstallWorker;
import com.prilavan.globals.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ExitTest extends AppTestBase {

    private void assertWorkerStoppedAndActivityFinished() {
        // getNextStoppedService takes the next stop request from the shadow's queue, so a stop
        // must have been requested for this to be non-null.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull("worker service not stopped", stopped);
        assertEquals(CInstallWorker.class.getName(), stopped.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationTapBringsTheAppBackAndShutdownStopsIt() throws Exception {
        waitFor("the login screen", () -> shown(R.id.buttonLogin));
        Notification notification = shadowOf(worker).getLastForegroundNotification();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel at IMPORTANCE_NONE would hide the notification, so the tap below would test
        // something no user could see.
        assertNotEquals("the notification's channel is blocked", NotificationManager.IMPORTANCE_NONE,
                nm.getNotificationChannel(notification.getChannelId()).getImportance());

        // Sending the content intent acts as a tap on the notification. It must launch
        // MainActivity with a launcher MAIN intent and must leave the current activity running.
        notification.contentIntent.send();
        idle();
        Intent resumed = shadowOf(app).getNextStartedActivity();
        assertNotNull("app not brought back", resumed);
        assertEquals(MainActivity.class.getName(), resumed.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, resumed.getAction());
        assertTrue(resumed.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertFalse(activity.isFinishing());

        // The notification's first action is the shutdown.
        notification.actions[0].actionIntent.send();
        idle();
        assertWorkerStoppedAndActivityFinished();
    }

    @Test
    public void backOnTheMapAsksAndExitsOnYes() {
        signIn("installer@example.com", "install123");
        waitFor("the map", () -> shown(R.id.mapView) && !shown(R.id.buttonLogin));

        activity.onBackPressed();
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no exit dialog", ask);
        assertEquals(activity.getString(R.string.close_app_alert_msg), shadowOf(ask).getMessage().toString());
        // The negative button dismisses the question and leaves the activity running.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertWorkerStoppedAndActivityFinished();
    }
}
