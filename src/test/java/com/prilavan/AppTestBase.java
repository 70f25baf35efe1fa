package com.prilavan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.CInstallWorker;
import com.prilavan.globals.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import aqs.AqsServer;

/**
 * Starts the AQS stand-in on a free loopback port, points the app at it, and launches the app as
 * Android would: the manifest's Application, the launcher MainActivity, then the CInstallWorker
 * service that the activity starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected AqsServer server;
    protected Application app;
    protected ActivityController<MainActivity> activityController;
    protected MainActivity activity;
    protected ServiceController<CInstallWorker> serviceController;
    protected CInstallWorker worker;

    @Before
    public void startApp() throws Exception {
        server = AqsServer.start(0);
        System.setProperty("aqs.baseUrl", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // Each test is a new process: nothing left signed in or registered by the one before.
        FirebaseAuth.getInstance().signOut();
        AppGlobals.getInstance().setLogger(null);
        AppGlobals.getInstance().setActivity(null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        Intent started = shadowOf(app).getNextStartedService();
        serviceController = Robolectric.buildService(CInstallWorker.class, started).create().startCommand(0, 1);
        worker = serviceController.get();
        idle();
    }

    @After
    public void stopApp() {
        try {
            String dump = System.getenv("APPLOG");
            java.io.File[] files = app.getExternalFilesDir(null).listFiles();
            if (dump != null && files != null) {
                for (java.io.File f : files) {
                    if (f.getName().startsWith("Log_")) try { java.nio.file.Files.write(java.nio.file.Paths.get(dump), java.nio.file.Files.readAllBytes(f.toPath())); } catch (Exception e) { }
                }
            }
            serviceController.destroy();
            activityController.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper while the worker and HTTP threads work, until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // The screen's tick is posted every 100 ms of the looper's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected boolean shown(int id) {
        View v = view(id);
        return v != null && v.isShown();
    }

    protected void type(int id, String text) {
        EditText field = view(id);
        field.setText(text);
    }

    protected void click(int id) {
        View v = view(id);
        assertTrue("view not shown: " + activity.getResources().getResourceEntryName(id), v.isShown());
        v.performClick();
        idle();
    }

    /** Signs in through the login screen with an account of the Firebase stand-in. */
    protected void signIn(String email, String password) {
        waitFor("the login screen", () -> shown(R.id.buttonLogin));
        type(R.id.editTextUserName, email);
        type(R.id.editTextUserPassword, password);
        click(R.id.buttonLogin);
    }
}
