package com.prilavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.prilavan.globals.AppGlobals;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void startShowsLoginWithWorkerRunningAndNotification() {
        waitFor("the login screen", () -> shown(R.id.buttonLogin));
        assertTrue(worker.isRunning());
        assertEquals(worker, AppGlobals.getInstance().getLogger());
        Notification notification = shadowOf(worker).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(activity.getString(R.string.shutdown), notification.actions[0].title.toString());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("com.prilavan"));
    }
}
