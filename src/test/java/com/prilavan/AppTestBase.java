package com.prilavan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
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
import org.robolectric.shadows.ShadowDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import aqs.AqsServer;
import app.options.OptionItem;
import app.options.OptionsManager;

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
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        launch();
    }

    /** The launcher starts MainActivity, which starts the worker service. */
    protected void launch() {
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        Intent started = shadowOf(app).getNextStartedService();
        serviceController = Robolectric.buildService(CInstallWorker.class, started).create().startCommand(0, 1);
        worker = serviceController.get();
        idle();
    }

    /** Ends the activity and the service, as when the user leaves and the process ends. */
    protected void quit() {
        serviceController.destroy();
        activityController.pause().stop().destroy();
        AppGlobals.getInstance().setLogger(null);
        AppGlobals.getInstance().setActivity(null);
    }

    /** A GPS fix at the given point, as the device's location provider reports it. */
    protected void setPosition(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** The map stand-in behind the main screen's map view. */
    protected GoogleMap googleMap() {
        FrameLayout frame = view(R.id.mapView);
        MapView mapView = (MapView) frame.getChildAt(0);
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    /** Titles of the markers the map shows. */
    protected List<String> markerTitles() {
        List<String> titles = new ArrayList<>();
        for (Marker marker : googleMap().getMarkers()) {
            if (marker.isVisible()) {
                titles.add(marker.getTitle());
            }
        }
        return titles;
    }

    /** A view of the newest shown dialog that has it, else of the activity. */
    protected <T extends View> T dialogView(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) {
                return dialogs.get(i).findViewById(id);
            }
        }
        return view(id);
    }

    protected void clickInDialog(int id) {
        View v = dialogView(id);
        assertTrue("view not shown: " + activity.getResources().getResourceEntryName(id), v != null && v.isShown());
        v.performClick();
        idle();
    }

    /** The option lists (types, states, ...) that the forms need, loaded from the server after the start. */
    protected void waitForOptionLists() {
        waitFor("the option lists", () -> OptionsManager.getInstance().getAlertStates() != null
                && !OptionsManager.getInstance().getAlertStates().isEmpty() && OptionsManager.getInstance().getSopStatuses() != null);
    }

    /** Picks the spinner's option with this name. */
    protected void choose(int spinnerId, String name) {
        Spinner spinner = dialogView(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((OptionItem) spinner.getItemAtPosition(i)).getDisplayName().equals(name)) {
                spinner.setSelection(i);
            }
        }
        idle();
    }

    /** Signs in and chooses a project from the picker. */
    protected void signInToProject(String projectName) {
        signIn("installer@example.com", "install123");
        waitFor("the map", () -> shown(R.id.mapView) && !shown(R.id.buttonLogin));
        chooseProject(projectName);
    }

    /** The project name reads "Select project" once the user's projects have arrived. */
    protected void waitForProjects() {
        TextView name = view(R.id.textViewCurrentProjectName);
        String prompt = activity.getString(R.string.select_project);
        waitFor("the projects", () -> name.getText().toString().equals(prompt));
    }

    /** Taps the project name until the picker opens, as a user does while the list is still loading. */
    protected ListView openProjectPicker() {
        waitForProjects();
        waitFor("the project picker", () -> {
            if (dialogView(R.id.listViewTasks) == null) {
                view(R.id.textViewCurrentProjectName).performClick();
                idle();
            }
            return dialogView(R.id.listViewTasks) != null;
        });
        return dialogView(R.id.listViewTasks);
    }

    protected void chooseProject(String projectName) {
        ListView list = openProjectPicker();
        waitFor("the project list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        ((EditText) dialogView(R.id.editTextSearchTask)).setText(projectName);
        idle();
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        idle();
        TextView name = view(R.id.textViewCurrentProjectName);
        waitFor("the project name", () -> name.getText().toString().contains(projectName));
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
            quit();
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
