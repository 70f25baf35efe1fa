/*
 * Runs as a foreground Android service that owns the installation client and its helpers:
 * settings, location provider, photo, network, barcode, geocoder and auth managers. The service
 * and the UI's main screen controller exchange calls in both directions. UI requests arrive
 * through the ProjectHost and Session methods and are forwarded to the client or the settings.
 * Client callbacks go back to the controller, mostly through its postTask. onCreate builds the
 * local managers, and onStartCommand shows the notification and runs mainInit, which creates the
 * client and starts a timer thread. Every 100 ms that thread polls the client, location, photo and
 * network managers. onDestroy stops and joins the thread before cleanup releases everything. The
 * running flag, the cached login state and the pending scan code are state that the timer thread,
 * the callbacks and the UI calls all touch.
 */
package com.prilavan.globals;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.location.Address;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.api.InstallClient;
import app.api.CaptureCallback;
import app.api.HttpCallback;
import app.api.HttpError;
import app.api.JsonObject;
import app.api.LoginState;
import app.api.RequestType;
import app.api.ResultHolder;
import app.api.Session;
import b.a.model.pipe.PipeType;
import app.core.sync.LayerType;
import b.a.log.Logger;
import app.sample.GeoPoint;
import app.sample.SurveySample;
import app.leak.model.Leak;
import app.leak.model.SqlValued;
import app.leak.model.Pipe;
import app.leak.model.Sensor;
import app.leak.model.SopPoint;
import app.noise.NoiseMode;
import app.options.OptionItem;
import app.options.OptionsManager;
import app.asset.AssetType;
import app.location.SopPlacement;
import app.telemetry.DeviceInfo;
import app.telemetry.Envelope;
import app.telemetry.ProjectInfo;
import app.telemetry.ScheduleStatus;
import app.telemetry.SignalReading;
import app.api.telemetry.records.BitG5Record;
import app.api.telemetry.records.Record;
import app.core.model.StockAction;

import com.prilavan.HomeKeyWatcher;
import com.prilavan.R;
import com.prilavan.auth.AuthCallback;
import com.prilavan.auth.AuthService;
import com.prilavan.barcode.BarcodeManager;
import com.prilavan.globals.enums.DiameterUnit;
import com.prilavan.globals.enums.DistanceUnit;
import com.prilavan.spinner.InstallationOption;
import com.prilavan.leak.LeakType;
import com.prilavan.ui.filter.option.AssetFilter;
import com.prilavan.ui.filter.option.DeviceFilter;
import com.prilavan.ui.filter.option.StatusFilter;
import com.views.LayersManagerFiltersContainer;
import com.rentatro.ASPhotoManager;
import com.rentatro.InstallSettings;
import com.rentatro.NetworkMonitor;
import com.rentatro.WorkerState;
import com.rentatro.location.BaseLocationManager;
import com.rentatro.location.CoordinateConverter;
import com.rentatro.location.CoordinateSystem;
import com.rentatro.location.GeocoderHelper;
import com.rentatro.location.LocationProviderType;
import com.rentatro.location.platform.PlatformLocationProvider;
import com.rentatro.location.playservices.PlayLocationProvider;
import com.rentatro.voice.DefaultVoiceCapture;
import com.rentatro.voice.VoiceSettings;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Most interface methods wrap their work in a try block that logs any Throwable through
 * AppGlobals.logError and returns a neutral value. In those methods a failure in the client or
 * settings does not reach the caller. A few getters, such as getPassword, getProjectInfo,
 * getSession, getLastProjectId and getUserName, have no catch. They pass exceptions on, for
 * example when called before settings or the client exist.
 */
public class CInstallWorker extends Service implements ProjectHost, Logger, Session, AuthCallback, BarcodeManager.BarcodeListener, InstallClient.ClientListener, InstallClient.ClientSettings {
    /**
     * Each inner array is one permission group. getMissingPermissions adds a whole group as soon
     * as one member is not granted. requestPermissions then asks only for the first group in that
     * list. If both storage permissions are missing, the list holds two groups and only the write
     * group is requested on this pass.
     */
    public static final String[][] requiredPermissions = { {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            {Manifest.permission.READ_EXTERNAL_STORAGE} };

    /**
     * Nothing is set up here. The managers are built in onCreate through initServices, and the
     * client in onStartCommand through mainInit.
     */
    public CInstallWorker() {
        new ResultHolder<>(WorkerState.Idle);
    }

    /**
     * The option is stored in settings. Before onCreate has created settings, the call throws and
     * the error is only logged.
     */
    @Override
    public void setInstallationOption(InstallationOption option) {
        try {
            settings.setInstallationMode(option);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    @Override
    public void setCoordinateSystem(CoordinateSystem option) {
        try {
            settings.setTransformType(option);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * The three lists are pushed in turn. Each push catches its own errors, so a failure in the
     * alert mapping does not stop the SOP or sensor filters. For any list, null clears that map
     * layer and installs an empty filter, while an empty list only installs an empty filter.
     * invalidatePipes then asks the client to rebuild the pipe layer.
     */
    @Override
    public void updateLists(boolean error, List<StatusFilter> alert, List<AssetFilter> pipes, List<DeviceFilter> sensors) {
        try {
            pushAlertStatuses(alert);
            pushSopStatuses(pipes);
            pushSensorStatuses(sensors);
            client.invalidatePipes();
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * onBind returns a new instance of this binder for each bind.
     */
    public class WorkerBinder extends Binder {
       public WorkerBinder(CInstallWorker cWorker) {
        }
    }

    /**
     * Created in mainInit and null until then. Only some callers check for null, such as
     * logMessage, isSignedOut, getSessions, estimateLocation and onLocationUpdate; the rest rely
     * on their catch block.
     */
    private InstallClient client = null;
    /**
     * Copied from the client on every poll by the timer thread and returned by getLoginState, so
     * UI reads never call into the client.
     */
    private LoginState loginState = LoginState.TEMP_INITIALIZE;
    /**
     * Created in initServices during onCreate, initialized with this context in mainInit, and set
     * to null by cleanup.
     */
    private InstallSettings settings = null;
    /**
     * Built lazily by initLocationService from the configured provider type.
     * releaseLocationService nulls it so that the next initLocationService builds a fresh
     * provider.
     */
    private BaseLocationManager locationService = null;
    private ASPhotoManager photoManager = null;
    private NetworkMonitor networkConnectivity = null;
    private BarcodeManager barcodeManager = null;
    private GeocoderHelper geoCoder = null;
    /**
     * -1 means no scan is waiting. startBarcodeScan sets it, and takeScannedCode and
     * resetSelection put it back to -1.
     */
    private int scanRequestId = -1;
    /**
     * Filled by onBarcodeScanned and consumed once by takeScannedCode for the matching request id.
     */
    private String scannedCode = null;
    private Thread workerThread;
    /**
     * Shared between the UI-side start and stop calls and the timer loop that reads it before each
     * tick. isRunning and onDestroy also read it.
     */
    private ResultHolder<Boolean> running = new ResultHolder<>(false);
    private HomeKeyWatcher homeWatcher = null;

    /**
     * The timer loop runs count() and then sleeps 100 ms while running.value stays true, so ticks
     * come about ten times a second minus the tick time. The catch sits outside the while.
     * Anything that escapes count() or the sleep, such as an interrupt, ends the thread for good;
     * count() catches its own errors, so in practice that means an interrupt.
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            try {
                while(running.value) {
                    count();
                    Thread.sleep(100);
                }
            } catch (Throwable e) {
                AppGlobals.logError(e);
            }
        }
    };

    /**
     * Gates provider creation in initLocationService and the forwarding of fixes in
     * onLocationUpdate. It is changed only through setLocationEnabled.
     */
    private boolean locationEnabled = true;

    /**
     * With no client yet this reports false, not signed out. Once the client exists, the answer
     * comes from the auth manager, not from the client.
     */
    @Override
    public boolean isSignedOut() {
        boolean res = false;
        try {
            if (client != null) {
                res = !fbManager.isSignedIn();
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return res;
    }

    /**
     * The answer arrives later through the client listener callbacks.
     */
    @Override
    public void fetchAssembly(String deviceId) {
        try {
            client.fetchAssembly(deviceId);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * The photo manager gets this service as its callback. The chosen image is handed over later,
     * when photoTimerTick calls deliverPickedImage on the timer thread.
     */
    @Override
    public void pickImage() {
        try {
            photoManager.pickImage(this);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * running is set before start so that the loop's first check sees true; set afterwards, the
     * new thread could exit at once. Each call starts another thread, and workerThread keeps only
     * the latest one. It returns 0, or 39 when thread creation or start throws.
     */
    public int startWorkerThread() {
        int nRc = 0;
        try {
            workerThread = new Thread(timerTask);
            running.value = true;
            workerThread.start();
        } catch (Throwable e) {
            nRc = 39;
            AppGlobals.logError(e);
        }
        return nRc;
    }

    /**
     * Only clears the flag and does not wait. The loop ends after the current tick and its sleep,
     * and onDestroy joins the thread to wait for that.
     */
    public int stopWorkerThread() {
        int nRc = 0;
        try {
            running.value = false;
        } catch (Throwable e) {
            nRc = 39;
            AppGlobals.logError(e);
        }
        return nRc;
    }

    /**
     * Does nothing while locationEnabled is false. The provider is created only when the field is
     * null: ANDROID gives the platform provider, and GOOGLE or any other type gives the Play
     * provider. attach is called only while the provider reports it is not initialized, so the
     * repeated calls from locationTick retry until an attach succeeds and then cost nothing. The
     * result is attach's code, 0 when nothing was attempted, or 39 on an exception.
     */
    private int initLocationService() {
        int nRc = 0;
        try {
            if (locationEnabled) {
                LocationProviderType tType = settings.getLocationType();
                MainActivity activity = AppGlobals.getInstance().getActivity();
                if (locationService == null) {
                    switch (tType) {
                        case ANDROID:
                            locationService = new PlatformLocationProvider();
                            break;
                        case GOOGLE:
                            locationService = new PlayLocationProvider();
                            break;
                        default:
                            locationService = new PlayLocationProvider();
                            break;
                    }
                }
                if (!locationService.isInitialized()) {
                    nRc = locationService.attach(activity, this);
                    if (locationService.isInitialized()) {
                        AppGlobals.log("Location Services are: " + tType.name() + ", init(); nRc = " + nRc);
                    }
                }
            }
        } catch (Throwable e) {
            nRc = 39;
            AppGlobals.logError(e);
        }
        return nRc;
    }

    /**
     * The field is nulled even when release returns a non-zero code, so the next
     * initLocationService always builds a new provider. It returns release's code, 0 when there
     * was no provider, or 39 on an exception.
     */
    private int releaseLocationService() {
        int nRc = 0;
        try {
            if (locationService != null) {
                nRc = locationService.release();
                if (nRc != 0) {
                    logMessage("m_cASLocation.Cleanup() return - " + nRc);
                }
                locationService = null;
            }
        } catch (Throwable e) {
            nRc = 39;
            AppGlobals.logError(e);
        }
        return nRc;
    }

    /**
     * The logger is set first so that the steps after it log through this service. Each manager is
     * created only when its field is null, so a second call keeps the existing instances. The
     * photo, network and settings objects are only constructed here; their init steps run later in
     * mainInit.
     */
    private int initServices() {
        int nRc = 0;
        try {
            AppGlobals.getInstance().setLogger(this);
            localizePipeTypes();
            new HashMap<>();
            if (settings == null) {
                settings = new InstallSettings();
            }
            if (photoManager == null) {
                photoManager = new ASPhotoManager();
            }
            if (networkConnectivity == null) {
                networkConnectivity = new NetworkMonitor();
            }
            if (barcodeManager == null) {
                // BarcodeManager needs the activity. Without one, barcodeManager stays null, which
                // onActivityResult and onPermissionsResult check before use.
                MainActivity activity = AppGlobals.getInstance().getActivity();
                if (activity != null) {
                    barcodeManager = new BarcodeManager(activity, this);
                }
            }
        } catch (Throwable e) {
            nRc = 39;
            AppGlobals.logError(e);
        }
        return nRc;
    }

    /**
     * Rewrites the display names of the shared static PipeType table in place, matching on the
     * built-in English names. For example, a type named "PE" takes the text of
     * R.string.polyethylene. Names not in the switch stay as they are. After one pass the names
     * are localized, so a later call changes only those whose localized text still equals one of
     * the case labels.
     */
    private void localizePipeTypes() {
        for (PipeType type : PipeType.m_acPipeType) {
            String typeName = type.m_tDisplayName;
            switch (typeName) {
                case "Steel":
                    type.m_tDisplayName = getResources().getString(R.string.steel);
                    break;
                case "Ac":
                    type.m_tDisplayName = getResources().getString(R.string.AC);
                    break;
                case "CI":
                    type.m_tDisplayName = getResources().getString(R.string.CI);
                    break;
                case "DI":
                    type.m_tDisplayName = getResources().getString(R.string.DI);
                    break;
                case "PE":
                    type.m_tDisplayName = getResources().getString(R.string.polyethylene);
                    break;
                case "PVC":
                    type.m_tDisplayName = getResources().getString(R.string.pvc);
                    break;
                case "Large Diam":
                    type.m_tDisplayName = getResources().getString(R.string.large_diameter);
                    break;
                case "Copper":
                    type.m_tDisplayName = getResources().getString(R.string.copper);
                    break;
                case "Lead":
                    type.m_tDisplayName = getResources().getString(R.string.lead);
                    break;
            }
        }
    }

    /**
     * Each StatusFilter maps to the LeakState of the same name. Any other value hits the default
     * branch and is skipped by continue, so it never reaches statuses.add. A null list also clears
     * the fixed-leak layer on the activity; an empty list just sends an empty filter. For example,
     * [NEW, LOCATED] becomes the array {NEW, LOCATED}.
     */
    private void pushAlertStatuses(List<StatusFilter> filters) {
        try {
            if (filters == null) {
                AppGlobals.getInstance().getActivity().clearLayer(LeakType.FIXED_LEAK);
                client.setAlertFilter(new Leak.LeakState[0]);
            } else {
                List<Leak.LeakState> statuses = new ArrayList<>();
                for (StatusFilter filter : filters) {
                    Leak.LeakState status;
                    switch (filter) {
                        case SUSPECTED:
                            status = Leak.LeakState.SUSPECTED;
                            break;
                        case NEW:
                            status = Leak.LeakState.NEW;
                            break;
                        case TO_BE_LOCATED:
                            status = Leak.LeakState.TO_BE_LOCATED;
                            break;
                        case LOCATED:
                            status = Leak.LeakState.LOCATED;
                            break;
                        case EXTERNAL:
                            status = Leak.LeakState.EXTERNAL;
                            break;
                        case CLOSED:
                            status = Leak.LeakState.CLOSED;
                            break;
                        case FIXED:
                            status = Leak.LeakState.FIXED;
                            break;
                        case NOT_DETECTED:
                            status = Leak.LeakState.NOT_DETECTED;
                            break;
                        case SHADOW:
                            status = Leak.LeakState.SHADOW;
                            break;
                        case FALSE_PATH:
                            status = Leak.LeakState.FALSE_PATH;
                            break;
                        case TO_BE_FIXED:
                            status = Leak.LeakState.TO_BE_FIXED;
                            break;
                        case DUPLICATE:
                            status = Leak.LeakState.DUPLICATE;
                            break;
                        case REOPEN:
                            status = Leak.LeakState.REOPEN;
                            break;
                        default:
                            continue;
                    }
                    statuses.add(status);
                }
                Leak.LeakState[] statusArray = statuses.toArray(new Leak.LeakState[statuses.size()]);
                client.setAlertFilter(statusArray);
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * One filter list feeds two arrays. Placement filters break out of the switch to
     * placements.add, and asset-type filters add to assetTypes and continue, skipping that add.
     * For example, [UNDERGROUND, HYDRANTS, VALVES] yields placements {UNDER_GROUND} and types
     * {HYDRANT, VALVE}. A null list clears the SOP layer and sends two empty arrays.
     */
    private void pushSopStatuses(List<AssetFilter> filters) {
        try {
            if (filters == null) {
                AppGlobals.getInstance().getActivity().clearLayer(LeakType.SOP);
                client.setSopFilter(new SopPlacement[0], new AssetType[0]);
            } else {
                List<SopPlacement> placements = new ArrayList<>();
                List<AssetType> assetTypes = new ArrayList<>();
                for (AssetFilter filter : filters) {
                    SopPlacement placement;
                    switch (filter) {
                        case UNDERGROUND:
                            placement = SopPlacement.UNDER_GROUND;
                            break;
                        case OVERGROUND:
                            placement = SopPlacement.ABOVE_GROUND;
                            break;
                        case HYDRANTS:
                            assetTypes.add(AssetType.HYDRANT);
                            continue;
                        case VALVES:
                            assetTypes.add(AssetType.VALVE);
                            continue;
                        case OTHERS:
                            assetTypes.add(AssetType.OTHERS);
                            continue;
                        default:
                            continue;
                    }
                    placements.add(placement);
                }
                SopPlacement[] placementArray = placements.toArray(new SopPlacement[placements.size()]);
                AssetType[] assetTypeArray = assetTypes.toArray(new AssetType[assetTypes.size()]);
                client.setSopFilter(placementArray, assetTypeArray);
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * The filters are split into four arrays: installation types through the break path, and sync
     * types, sensor types and statuses through continue. For example, [OVERGROUND, SYNC_GPS,
     * ACTIVE] becomes {OVER_GROUND}, {GPS}, {ACTIVE} and an empty sensor-type array. A null list
     * clears the sensor layer and sends four empty arrays.
     */
    private void pushSensorStatuses(List<DeviceFilter> filters) {
        try {
            if (filters == null) {
                AppGlobals.getInstance().getActivity().clearLayer(LeakType.SENSOR);
                client.setSensorFilter(new Sensor.InstallationType[0], new Sensor.SyncType[0], new Sensor.SensorStatus[0], new Sensor.SensorType[0]);
            } else {
                List<Sensor.InstallationType> installationTypes = new ArrayList<>();
                List<Sensor.SyncType> syncTypes = new ArrayList<>();
                List<Sensor.SensorStatus> statuses = new ArrayList<>();
                List<Sensor.SensorType> sensorTypes = new ArrayList<>();
                for (DeviceFilter filter : filters) {
                    Sensor.InstallationType installationType;
                    switch (filter) {
                        case OVERGROUND:
                            installationType = Sensor.InstallationType.OVER_GROUND;
                            break;
                        case UNDERGROUND:
                            installationType = Sensor.InstallationType.UNDER_GROUND;
                            break;
                        case SYNC_GPS:
                            syncTypes.add(Sensor.SyncType.GPS);
                            continue;
                        case SYNC_RADIO:
                            syncTypes.add(Sensor.SyncType.RADIO);
                            continue;
                        case ACCELEROMETER:
                            sensorTypes.add(Sensor.SensorType.ACCELEROMETER);
                            continue;
                        case HYDROPHONE:
                            sensorTypes.add(Sensor.SensorType.HYDROPHONE);
                            continue;
                        case UNINSTALL:
                            statuses.add(Sensor.SensorStatus.UNINSTALLED);
                            continue;
                        case READY:
                            statuses.add(Sensor.SensorStatus.READY);
                            continue;
                        case ACTIVE:
                            statuses.add(Sensor.SensorStatus.ACTIVE);
                            continue;
                        case INACTIVE:
                            statuses.add(Sensor.SensorStatus.INACTIVE);
                            continue;
                        default:
                            continue;
                    }
                    installationTypes.add(installationType);
                }
                Sensor.InstallationType[] installationArray = installationTypes.toArray(new Sensor.InstallationType[installationTypes.size()]);
                Sensor.SyncType[] syncArray = syncTypes.toArray(new Sensor.SyncType[syncTypes.size()]);
                Sensor.SensorStatus[] statusArray = statuses.toArray(new Sensor.SensorStatus[statuses.size()]);
                Sensor.SensorType[] sensorTypeArray = sensorTypes.toArray(new Sensor.SensorType[sensorTypes.size()]);
                client.setSensorFilter(installationArray, syncArray, statusArray, sensorTypeArray);
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Posts one task that empties the three point layers, the pipes and the project list and shows
     * no session. signOut uses it after it has reset the client and settings.
     */
    private void startClientRefresh() {
        try {
            MainScreenController activity = AppGlobals.getInstance().getActivity();
            activity.postTask(new Runnable() {
                @Override
                public void run() {
                    activity.clearLayer(LeakType.FIXED_LEAK);
                    activity.clearLayer(LeakType.SENSOR);
                    activity.clearLayer(LeakType.SOP);
                    activity.clearPipes();
                    activity.clearProjects();
                    activity.showSession(null);
                }
            });
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Called on every tick. poll runs first so that the login state copied next, and the layer
     * changes pushed after it, reflect this poll. It returns poll's code, or 39 when any step
     * throws.
     */
    private int pollClientState() {
        int nRc = 0;
        try {
            nRc = client.poll();
            // The login state is cached here on the timer thread; getLoginState returns this
            // copy.
            loginState = client.getLoginState();
            pushClientUpdates();
        } catch (Throwable e) {
            nRc = 39;
            AppGlobals.logError(e);
        }
        return nRc;
    }

    /**
     * Calling initLocationService on each tick lets a failed attach be retried until it succeeds.
     * refresh runs whenever a provider exists, even after location has been disabled, but
     * onLocationUpdate then drops the fixes.
     */
    private void locationTick() {
        try {
            if (locationEnabled) {
                initLocationService();
            }
            if (locationService != null) {
                locationService.refresh();
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Hands the client a refresher, and the activity is looked up once per call. When the client
     * reports changed layer types, one posted task reloads each named layer from the client into
     * the controller and logs its time in milliseconds. onRefreshed sits outside the inner try, so
     * the client is told the refresh finished even when a layer load throws. With null or empty
     * types nothing is posted and the callback is not called.
     */
    private void pushClientUpdates() {
        try {
            MainScreenController activity = AppGlobals.getInstance().getActivity();
            client.notifyLayersChanged(new InstallClient.LayerRefresher() {
                @Override
                public void refresh(final LayerType[] types, InstallClient.LayerRefresher.RefreshCallback refreshCallback) {
                    if (types != null && types.length > 0){
                        activity.postTask(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    for(LayerType t : types) {
                                        long startTime = System.currentTimeMillis();
                                        switch (t) {

                                            case PIPES:
                                                List<Pipe> pipes = client.getPipes();
                                                activity.setPipes(pipes);
                                                break;
                                            case SOPS:
                                                List<SopPoint> devices = client.getSops();
                                                activity.setSops(devices);
                                                break;
                                            case ALERTS:
                                                List<Leak> alerts = client.getAlerts();
                                                activity.setAlerts(alerts);
                                                break;
                                            case SENSORS:
                                                List<Sensor> sensors = client.getSensors();
                                                activity.setSensors(sensors);
                                                break;
                                            default:
                                                break;
                                        }
                                        long endTime = System.currentTimeMillis();
                                        AppGlobals.log("update " + t + " takes " + (endTime - startTime) + " millis.");
                                    }
                                } catch (Throwable e) {
                                    AppGlobals.logError(e);
                                }
                                refreshCallback.onRefreshed();
                            }
                        });
                    }
                }
            });
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * This tick has no catch of its own, so an exception from the photo manager reaches count(),
     * which logs it and returns 39 for that tick. A non-zero code is only logged.
     */
    private int photoTimerTick() {
        int nRc = 0;
        if (photoManager != null) {
            nRc = photoManager.deliverPickedImage();
            if (nRc != 0) {
                AppGlobals.log("m_cPhotoManager.TimerTick return " + nRc);
            }
        }
        return nRc;
    }

    /**
     * It returns refreshState's code, or 39 when that throws.
     */
    private int networkTimerTick() {
        int nRc = 0;
        try {
            if (networkConnectivity != null) {
                nRc = networkConnectivity.refreshState();
                if (nRc != 0) {
                    AppGlobals.log("m_cNetworkConnectivity.TimerTick return " + nRc);
                }
            }
        } catch (Throwable e) {
            nRc = 39;
            AppGlobals.logError(e);
        }
        return nRc;
    }

    /**
     * Releases in a fixed order: home watcher, location, photo, network, settings, client,
     * geocoder, auth. Each non-zero code is logged, but nRc is overwritten at each step, so the
     * value returned is the auth manager's code. An exception stops the sequence at that step,
     * leaves the later managers unreleased and returns 39. Only homeWatcher, settings, network,
     * photo and workerThread are nulled; client, geoCoder, fbManager and barcodeManager keep their
     * references.
     */
    private int cleanup() {
        int nRc = 0;
        try {
            AppGlobals.log("@@@@@ Worker Cleanup");
            // No home watcher when mainInit failed before creating it.
            if (homeWatcher != null) {
                homeWatcher.unregister();
            }
            nRc = releaseLocationService();
            if (nRc != 0) {
                logMessage("cleanupLocationServices() return - " + nRc);
            }
            nRc = photoManager.cancel();
            if (nRc != 0) {
                logMessage("m_cPhotoManager.Cleanup() return - " + nRc);
            }
            nRc = networkConnectivity.destroy();
            if (nRc != 0) {
                logMessage("m_cNetworkConnectivity.Cleanup() return - " + nRc);
            }
            nRc = settings.release();
            if (nRc != 0) {
                logMessage("m_cSettings.Cleanup() return - " + nRc);
            }
            nRc = client.cleanup();
            if (nRc != 0) {
                logMessage("m_cClient.cleanup() return - " + nRc);
            }
            nRc = geoCoder.reset();
            if (nRc != 0) {
                logMessage("m_cGeoCoder.cleanup() return - " + nRc);
            }
            nRc = fbManager.clearSession();
            if (nRc != 0) {
                logMessage("m_cFBManager.cleanup() return - " + nRc);
            }
            AppGlobals.getInstance().setLogger(null);
            homeWatcher = null;
            settings = null;
            networkConnectivity = null;
            photoManager = null;
            workerThread = null;

        } catch (Throwable e) {
            AppGlobals.logError(e);
            nRc = 39;
        }
        return nRc;
    }

    /**
     * Both managers see every activity result, so the request codes must be handled by the manager
     * that issued them. The barcode manager comes first. A manager left null because it was never
     * created is skipped.
     */
    public int onActivityResult(int nRequest, int nResult, Intent data) {
        int nRc = 0;
        try {
            if (barcodeManager != null) {
                barcodeManager.onActivityResult(nRequest, nResult, data);
            }
            if (photoManager != null) {
                photoManager.onActivityResult(nRequest, nResult, data);
            }
        } catch (Throwable e) {
            nRc = 39;
            AppGlobals.logError(e);
        }
        return nRc;
    }

    /**
     * The photo and barcode managers get every permission result first. For this service's own
     * request code the pending flag is cleared, so requestPermissions can ask again. The first
     * denied permission for which no rationale should be shown is taken as blocked: the denied
     * dialog appears and the loop stops. A permission that was denied but may still show a
     * rationale is only logged.
     */
    public int onPermissionsResult(int nRequest, String permissions[], int[] nResult) {
        int nRc = 0;
        try {
            if (photoManager != null) {
                photoManager.onRequestPermissionsResult(nRequest, permissions, nResult);
            }
            if (barcodeManager != null) {
                barcodeManager.onRequestPermissionsResult(nRequest, permissions, nResult);
            }
            if (nRequest == REQUEST_CODE_FOR_PERMISSION) {
                permissionRequested = false;
                if (nResult.length > 0) {
                    List<String> listPermissionsNeeded = new ArrayList<>();
                    for (int i = 0; i < nResult.length; i++) {
                        int grantResult = nResult[i];
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            MainActivity activity = AppGlobals.getInstance().getActivity();
                            logMessage(permissions[i] + "has denied.");
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                                logMessage(permissions[i] + "has blocked.");
                                showPermissionDeniedDialog();
                                return nRc;
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            nRc = 39;
            AppGlobals.logError(e);
        }
        return nRc;
    }

    /**
     * The dialog cannot be dismissed by touching outside it. "No" stops this service. "Settings"
     * opens the system page for this app's details with REQUEST_CODE_FOR_SETTINGS, and that result
     * goes to the activity. It returns 0 once the dialog is shown, or 39 when building it throws.
     */
    private int showPermissionDeniedDialog() {
        int nRc = 0;
        try {
            final Activity activity = AppGlobals.getInstance().getActivity();
            new AlertDialog.Builder(activity).setTitle(R.string.dialog_for_denied_permissions_title)
                    .setMessage(R.string.dialog_for_denied_permissions_message)
                    .setCancelable(false)
                    .setNegativeButton(R.string.selection_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            stopSelf();
                        }
                    }).setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    Intent myAppSettings = new Intent();
                    myAppSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    myAppSettings.setData(Uri.fromParts("package", getPackageName(), null));
                    activity.startActivityForResult(myAppSettings, REQUEST_CODE_FOR_SETTINGS);
                }
            }).show();
        } catch (Throwable e) {
            nRc = 39;
            AppGlobals.logError(e);
        }
        return nRc;
    }

    private void doNothing() {
    }

    /**
     * Each bind gets a new binder object.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new WorkerBinder(this);
    }

    /**
     * Only the local managers are built here. The client, auth manager and timer thread wait for
     * onStartCommand, so onCreate alone does not start polling.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            initServices();
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Registered in onStartCommand and unregistered in the finally block of onDestroy.
     */
    private NotificationActionsReceiver notificationReceiver;

    /**
     * The request code is the current time in milliseconds cast to int. On API 23 and later the
     * action is built from an Icon, and from KITKAT up to 22 the resource-id constructor is used.
     * Below that, or when building throws, it returns null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Notification.Action createAction(int iconId, int titleId, Intent intent) {
        Notification.Action action = null;
        try {
            String title = getString(titleId);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), intent, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Icon icon = Icon.createWithResource(this, iconId);
                action = new Notification.Action.Builder(icon, title, pendingIntent).build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                action = new Notification.Action(iconId, title, pendingIntent);
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return action;
    }

    /**
     * The intent argument is not read. Because START_STICKY is returned, the system may restart
     * the service and call this again with a null intent. The receiver listens for the resume and
     * shutdown broadcasts that the notification's content and stop action send. The two pending
     * intents take request codes from the clock and from half of it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent shutdown = new Intent("com.aqsinstall.shutdown");
        Intent notificationIntent = new Intent("com.aqsinstall.resume");
        IntentFilter notificationFilter = new IntentFilter();
        notificationFilter.addAction("com.aqsinstall.resume");
        notificationFilter.addAction("com.aqsinstall.shutdown");
        notificationReceiver = new NotificationActionsReceiver();
        registerReceiver(notificationReceiver, notificationFilter);

        PendingIntent pendingSelect = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), notificationIntent, 0);
        PendingIntent pendingStop = PendingIntent.getBroadcast(this, (int) (System.currentTimeMillis() / 2), shutdown, 0);
        try {
            // From API 26 a notification must name a channel, so a low-importance channel is
            // created first. That branch runs in the foreground with notification id 2. The older
            // branch uses id 1111 and adds the shutdown action only on LOLLIPOP and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = getString(R.string.notification_content);
                int importance = NotificationManager.IMPORTANCE_LOW;
                String channelId = "com.prilavan";
                NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
                mChannel.setLightColor(Color.YELLOW);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.createNotificationChannel(mChannel);
                NotificationCompat.Action stopAction = new NotificationCompat.Action(R.mipmap.ic_launcher, getString(R.string.shutdown), pendingStop);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
                notificationBuilder.setOngoing(true);
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
                notificationBuilder.setContentTitle(getString(R.string.app_name));
                notificationBuilder.setPriority(5);
                notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
                notificationBuilder.setContentIntent(pendingSelect);
                notificationBuilder.addAction(stopAction);
                startForeground(2, notificationBuilder.build());
            } else {
                Notification.Builder builder = new Notification.Builder(this);
                String title = getString(R.string.app_name);
                String content = getString(R.string.notification_content);
                builder.setContentTitle(title);
                builder.setContentText(content);
                builder.setSmallIcon(R.mipmap.ic_notification);
                builder.setContentIntent(pendingSelect);
                builder.setAutoCancel(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Notification.Action action = createAction(R.mipmap.ic_notification, R.string.shutdown, shutdown);
                    builder.addAction(action);
                }
                startForeground(1111, builder.build());
            }
            // mainInit runs only after startForeground, so the service is already in the
            // foreground while the client and thread are created.
            mainInit();
            // This default alert filter needs the client that mainInit created. If mainInit failed
            // before creating it, this throws and is logged, and the service keeps running without
            // a filter.
            client.setAlertFilter(Leak.LeakState.NEW, Leak.LeakState.SUSPECTED, Leak.LeakState.TO_BE_LOCATED, Leak.LeakState.LOCATED, Leak.LeakState.TO_BE_FIXED);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return START_STICKY;
    }

    /**
     * stopForeground(true) also removes the notification.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            logMessage("Service.onDestroy has called");
            stopForeground(true);
            // Clears the loop flag and waits for the timer thread to end its tick and sleep, so
            // that cleanup does not release what a count() in progress still uses.
            if (running.value.booleanValue()) {
                stopWorkerThread();
                workerThread.join();
            }
            // cleanup runs only after the join, so no tick can still be using a manager while it
            // is released.
            int nRc = cleanup();
            if (nRc != 0) {
                AppGlobals.log("CWorker.cleanup() return " + nRc);
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        } finally {
            // The finally block unregisters the receiver even when cleanup or the join threw.
            unregisterReceiver(notificationReceiver);
        }
    }

    /**
     * Runs when the app's task is removed from recents. The service stops itself and closes the
     * activity, so onDestroy performs the usual shutdown.
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
        try {
            AppGlobals.log("!!!!!!!!!!!!! onTaskRemoved");
            stopSelf();
            AppGlobals.getInstance().getActivity().finish();
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * One timer tick. The client poll comes first so that the login state and layer updates are
     * fresh, followed by the location, photo and network ticks. The poll, location and network
     * steps catch their own errors, so a tick returns 39 mainly when photoTimerTick throws. For
     * example, a photo failure logs "Exception OnTimer()" and the loop keeps running.
     */
    @Override
    public int count() {
        try {
            pollClientState();
            locationTick();
            photoTimerTick();
            networkTimerTick();
            return 0;
        } catch (Throwable e) {
            AppGlobals.logError(e);
            Log.d("Timer", "Exception OnTimer()");
            return 39;
        }
    }

    /**
     * Until mainInit creates the client, messages go only to logcat with a null-client note. After
     * that they go both to the client's log and to DebugPrint.
     */
    @Override
    public void logMessage(String errString) {
        if (client == null) {
            Log.d("AQS_INT_W", "m_cSMC = null. message: " + errString);
        } else {
            client.log(errString);
            DebugPrint("AQS_INT_W", errString);
        }
    }

    /**
     * REQUEST_CODE_FOR_PERMISSION tags this service's own permission request, and
     * onPermissionsResult matches on it. REQUEST_CODE_FOR_SETTINGS goes with the app-settings
     * screen opened from the denied dialog.
     */
    private static final int REQUEST_CODE_FOR_PERMISSION = 77;
    private static final int REQUEST_CODE_FOR_SETTINGS = 99;

    /**
     * True while a request this service sent is still waiting for its result. It is set by
     * requestPermissions and cleared by onPermissionsResult.
     */
    private boolean permissionRequested = false;

    /**
     * It returns 0 in every case; errors are only logged.
     */
    public int requestPermissions(List<String[]> listPermissionsNeeded) {
        int nRc = 0;
        try {
            // The flag is set only when a request is sent. After that, every later call does
            // nothing until onPermissionsResult sees REQUEST_CODE_FOR_PERMISSION and clears it.
            // Only the first group in the list is requested.
            if (!permissionRequested) {
                MainActivity activity = AppGlobals.getInstance().getActivity();
                if (activity != null) {
                    if (!listPermissionsNeeded.isEmpty()) {
                        permissionRequested = true;
                        ActivityCompat.requestPermissions(activity, listPermissionsNeeded.get(0), REQUEST_CODE_FOR_PERMISSION);
                    }
                }
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return nRc;
    }

    /**
     * The groups are checked in table order. Inside a group, the first permission that is not
     * granted adds the whole group and break skips the rest of that group. With every permission
     * granted the list is empty, and then requestPermissions sends nothing.
     */
    public List<String[]> getMissingPermissions() {
        List<String[]> listPermissionsNeeded = new ArrayList<>();
        try {
            for ( String[] p : requiredPermissions) {
                for(String p2 : p) {
                    int result = ContextCompat.checkSelfPermission(this, p2);
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        listPermissionsNeeded.add(p);
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return listPermissionsNeeded;
    }

    /**
     * Reads the three stored values without using them. Any throw turns into 39, which makes
     * mainInit skip its later steps and stop the service.
     */
    private int loadSettings() {
        int nRc = 0;
        try {
            settings.getLastProjectId();
            settings.getPassword();
            settings.getLastTaskId();
        } catch (Throwable e) {
            nRc = 39;
        }
        return nRc;
    }

    /**
     * The steps run in a fixed order, and each later one runs only while nRc is still 0. A missing
     * external files directory sets 3. The auth manager, geocoder and client are still created
     * because they are not gated on nRc, but every later step is skipped and the service stops
     * itself. A non-zero settings.init is only logged and does not change nRc. The permission
     * request is asynchronous, so the timer thread starts without waiting for the user's answer.
     */
    private int mainInit() {
        int nRc = 0;
        try {
            File externalStorageDirectory = getExternalFilesDir(null);
            MainActivity activity = AppGlobals.getInstance().getActivity();
            if (externalStorageDirectory == null) {
                nRc = 3;
            } else {
                String dataPath = externalStorageDirectory.getPath();
                String osVersionName = Build.MODEL + " - " + Build.VERSION.RELEASE;
            }
            if (fbManager == null) {
                fbManager = AuthServiceFactory.create();
            }
            fbManager.initialize(this);
            if (geoCoder == null) {
                geoCoder = new GeocoderHelper();
            }
            geoCoder.initGeocoder(activity);
            // A new client is created on every call, and this service is passed to init for all
            // four of its listener and settings roles.
            client = new InstallClient();
            client.init(this, this, this, this);
            Log.d("Worker", "create Settings");
            if (settings.init(this) != 0) {
                AppGlobals.log("mainInit, m_cSettings.Init return " + nRc);
            }
            if (nRc == 0) {
                Log.d("Worker", "create Location Provider");
                initLocationService();
            }
            if (nRc == 0) {
                Log.d("Worker", "create PhotoManager");
                nRc = photoManager.dispose();
            }
            if (nRc == 0) {
                Log.d("Worker", "create Network Connectivity");
                nRc = networkConnectivity.init();
                if (nRc == 0) {
                    nRc = networkConnectivity.addListener(this);
                }
            }
            if (nRc == 0) {
                Log.d("Worker", "create Home Watcher");
                // The watcher reports Home and recent-apps presses to onHomeKey and onRecentApps.
                // cleanup unregisters it.
                homeWatcher = new HomeKeyWatcher(this);
                homeWatcher.setListener(this);
                homeWatcher.register();
            }
            if (nRc == 0) {
                nRc = loadSettings();
            }
            if (nRc == 0) {
                Log.d("Worker", "Check Permissions");
                List<String[]>  listPermissionsNeeded = getMissingPermissions();
                requestPermissions(listPermissionsNeeded);
                Log.d("Worker", "Finish check permissions");
                nRc = startWorkerThread();
            } else {
                logMessage("init failed. cleanup is called");
                stopSelf();
            }
        } catch (Throwable e) {
            nRc = 39;
            AppGlobals.logError(e);
        }
        return nRc;
    }

    /**
     * A null result throws at length() and is only logged, which leaves the previous scanned code
     * in place.
     */
    @Override
    public void onBarcodeScanned(String result) {
        try {
            // A 12-character code gets "000" in front, so "123456789012" is stored as
            // "000123456789012", 15 characters. Codes of any other length are stored unchanged.
            // The "000" prefix is what fetchDeviceStatus, onBitData and onRequestResult test for.
            if (result.length() != 12) {
                scannedCode = result;
            } else {
                scannedCode = "000".concat(result);
            }
            AppGlobals.log("get code from scanner: " + result);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    @Override
    public String takeScannedCode(int requestId) {
        String code = null;
        try {
            // The code is handed out only to the request id that startBarcodeScan recorded, and only
            // once. A successful read clears the code and resets the id to -1. A null or empty
            // code returns null and leaves the request pending. A mismatched id is logged and
            // returns null without clearing anything.
            if (requestId == scanRequestId) {
                if (scannedCode != null && !scannedCode.isEmpty()) {
                    code = scannedCode;
                    scannedCode = null;
                    scanRequestId = -1;
                }
            } else {
                AppGlobals.log("miss scan item (" + requestId + " ask for code that scanned for " + scanRequestId + ")");
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return code;
    }

    @Override
    public void resetSelection() {
        try {
            // A new details dialog starts without the previous dialog's pending scan.
            scannedCode = null;
            scanRequestId = -1;
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * The value is passed to the client unchanged.
     */
    @Override
    public void retryLastInstall(int value) {
        try {
            client.retryLastInstall(value);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Queries without the "000" prefix are dropped silently. For example, "000123456789012" is
     * sent to the client, while "123456789012" is not. A null query throws and is logged.
     */
    @Override
    public void fetchDeviceStatus(String query) {
        try {
            if (query.startsWith("000")) {
                client.fetchDeviceStatus(query);
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    @Override
    public void setFilters(LayersManagerFiltersContainer.FilterGroup filters) {
        try {
            // The alert-state group saved in the layers manager becomes the client's alert filter.
            if (filters != null && Leak.LeakState.KEY_FIELD.equals(filters.getName())) {
                List<Leak.LeakState> states = new ArrayList<>();
                for (OptionItem option : filters.getOptions()) {
                    states.add(Leak.LeakState.getStateForValue(option.getValue()));
                }
                client.setAlertFilter(states.toArray(new Leak.LeakState[states.size()]));
            } else if (filters != null && "Sensors".equals(filters.getName())) {
                // The sensor group's options (install statuses, sensor types, orientations and
                // positioning types) become the side menu's sensor filters, matched by name.
                List<DeviceFilter> sensors = new ArrayList<>();
                for (OptionItem option : filters.getOptions()) {
                    // Display names not listed add nothing. "Above" and "Under" map to the sensor
                    // orientation filters here and to the SOP filters in the branch below.
                    switch (option.getDisplayName()) {
                        case "Not Installed": sensors.add(DeviceFilter.UNINSTALL); break;
                        case "Ready": sensors.add(DeviceFilter.READY); break;
                        case "Active": sensors.add(DeviceFilter.ACTIVE); break;
                        case "Non Active": sensors.add(DeviceFilter.INACTIVE); break;
                        case "Accelerometer": sensors.add(DeviceFilter.ACCELEROMETER); break;
                        case "Hydrophone": sensors.add(DeviceFilter.HYDROPHONE); break;
                        case "Above": sensors.add(DeviceFilter.OVERGROUND); break;
                        case "Under": sensors.add(DeviceFilter.UNDERGROUND); break;
                        case "GPS": sensors.add(DeviceFilter.SYNC_GPS); break;
                        case "Radio": sensors.add(DeviceFilter.SYNC_RADIO); break;
                    }
                }
                pushSensorStatuses(sensors);
            } else if (filters != null && "Sops".equals(filters.getName())) {
                // The SOP group's type codes and orientations become the side menu's SOP filters,
                // matched by name; the client has no filter for the SOP statuses.
                List<AssetFilter> sops = new ArrayList<>();
                for (OptionItem option : filters.getOptions()) {
                    switch (option.getDisplayName()) {
                        case "Hydrant": sops.add(AssetFilter.HYDRANTS); break;
                        case "Valve": sops.add(AssetFilter.VALVES); break;
                        case "Others": sops.add(AssetFilter.OTHERS); break;
                        case "Above": sops.add(AssetFilter.OVERGROUND); break;
                        case "Under": sops.add(AssetFilter.UNDERGROUND); break;
                    }
                }
                pushSopStatuses(sops);
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * The caller's point is never changed, because the conversion runs on a copy. WGS84, and any
     * other system, returns the copy unchanged. When settings cannot be read, getCoordinateSystem
     * falls back to WGS84, so no conversion happens.
     */
    @Override
    public GeoPoint toMapCoordinates(GeoPoint point) {
        GeoPoint ls = new GeoPoint(point);
        CoordinateSystem coordinateSystem = getCoordinateSystem();
        switch (coordinateSystem) {
            case BD09:
                CoordinateConverter.wgs84ToBd09(ls);
                break;
            case GCJ02:
                CoordinateConverter.wgs84ToGcj02(ls);
                break;
            case WGS84:
            default:
                break;
        }
        return ls;
    }

    @Override
    public GeoPoint toWgs84(GeoPoint point) {
        // This is the inverse of toMapCoordinates: map coordinates go back to WGS84 in a copy of the
        // point.
        GeoPoint ls = new GeoPoint(point);
        // The system comes from the same setting as in toMapCoordinates, so both directions use
        // the same transform.
        CoordinateSystem coordinateSystem = getCoordinateSystem();
        switch (coordinateSystem) {
            case GCJ02:
                CoordinateConverter.gcj02ToWgs84(ls);
                break;
            case BD09:
                CoordinateConverter.bd09ToWgs84(ls);
                break;
            default:
                break;
        }
        return ls;
    }


    @Override
    public String getUserKey() {
        try {
            ResultHolder<String> token = new ResultHolder<>();
            // The holder is read right after the call, so the result is whatever fetchUserId put in
            // it before returning, otherwise null.
            fbManager.fetchUserId(token);
            return token.value;
        } catch (Throwable e) {
            AppGlobals.logError(e);
            return null;
        }
    }

    /**
     * Only the project list is marked stale. The client reloads it on a later poll.
     */
    @Override
    public void refreshAll() {
        try {
            client.invalidateProjects();
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    @Override
    public void onLog(String message) {
        Log.d("AQINST", message);
    }

    /**
     * Created by AuthServiceFactory in mainInit and initialized with this service as its callback.
     * isLoggedIn is the only caller that checks it for null, and cleanup clears its session but
     * keeps the reference.
     */
    private AuthService fbManager = null;

    /**
     * All arguments are passed through unchanged, and the result comes back through the client
     * callbacks.
     */
    @Override
    public void uninstallSensor(int layerId, GeoPoint point, StockAction reason, String message, boolean manual) {
        try {
            client.uninstallSensor(layerId, point, reason, message, manual);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * WGS84 is the fallback whenever reading settings throws, including before onCreate has
     * created them.
     */
    public CoordinateSystem getCoordinateSystem() {
        CoordinateSystem cs = CoordinateSystem.WGS84;
        try {
            cs = settings.getTransformType();
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return cs;
    }

    /**
     * The found sensor is shown through the controller's postTask, like the other client results
     * in this class.
     */
    @Override
    public void onSensorFound(final GeoPoint location, final Envelope project) {
        try {
            final MainScreenController activity = AppGlobals.getInstance().getActivity();
            activity.postTask(new Runnable() {
                @Override
                public void run() {
                    activity.showFoundSensor(location, project);
                }
            });
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Only the client's state changes here. getLoginState reports OUT after the next poll copies
     * it.
     */
    @Override
    public void onSignedOut() {
        try {
            client.setLoginState(LoginState.OUT);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    @Override
    public boolean isLocked() {
        try {
            // A missing project info throws here and yields false. isAssemblyLineUser checks for null
            // explicitly instead.
            return client.getProjectInfo().locked;
        } catch (Throwable e) {
            AppGlobals.logError(e);
            return false;
        }
    }

    /**
     * getProjectInfo is called twice: once for the null check and once for the read.
     */
    @Override
    public boolean isAssemblyLineUser() {
        try {
            if (client.getProjectInfo() != null) {
                return client.getProjectInfo().assemblyLineUser;
            } else {
                return false;
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
            return false;
        }
    }

    /**
     * Reports false until mainInit has created the auth manager.
     */
    @Override
    public boolean isLoggedIn() {
        try {
            if (fbManager != null) {
                return fbManager.isSignedIn();
            } else {
                return false;
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
            return false;
        }
    }

    /**
     * Returns 0 once the capture has been started, or 39 when it throws. The image itself arrives
     * later through the photo manager callbacks.
     */
    @Override
    public int takePhoto() {
        try {
            photoManager.takePhoto(ASPhotoManager.PhotoSource.IMAGE, CInstallWorker.this);
        } catch (Throwable e) {
            AppGlobals.logError(e);
            return 39;
        }
        return 0;
    }

    /**
     * A "media" URI is resolved to a file path through the DATA column of its first row; no rows
     * or no such column returns without uploading. Any other URI is taken as a file in the app's
     * external files directory named by the last path segment. The upload name is installer, "__",
     * timestamp and the file's extension. The extension is everything after the last dot, so
     * "photo.jpg" gives "jpg", and a name with no dot gives the whole name.
     */
    @Override
    public void uploadImage(String uid, int phase, Uri uri) {
        try {
            String projectKey = client.getProject().key;
            Date imageDate = new Date();
            String authority = uri.getAuthority();
            String dataPath = null;
            File file;
            if (authority != null  && authority.equals("media")) {
                String[] projection = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null && cursor.getCount() >= 1) {
                    cursor.moveToFirst();
                    int column_index = cursor.getColumnIndex(projection[0]);
                    if (column_index < 0) {
                        cursor.close();
                        return;
                    }
                    dataPath = cursor.getString(column_index);
                    cursor.close();
                    file = new File(dataPath);
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
            } else {
                file = new File(getExternalFilesDir(null).toString() + "/" + uri.getLastPathSegment());
            }
            String fileName = file.getName();
            int lastIndexOfDot = fileName.lastIndexOf(".");
            String extension = fileName.substring(lastIndexOfDot + 1);
            String dateText = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss", Locale.getDefault()).format(imageDate);
            String name = getInstallerName();
            String imageUri = String.format(Locale.getDefault(),"%s__%s.%s", name, dateText, extension);
            // Only an error-free response reaches the UI. It counts as confirmed only when the
            // message is exactly "Success". A null message throws inside the posted task and is
            // only logged.
            client.uploadAlertImage(projectKey, imageUri, file, phase, uid, new HttpCallback() {
                @Override
                public void onResponse(HttpError error, int statusCode, final String message) {
                    if (error == null) {
                        final MainScreenController activity = AppGlobals.getInstance().getActivity();
                        activity.postTask(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    boolean confirmed = message.equals("Success");
                                    activity.setUploadResult(confirmed);
                                } catch (Throwable e) {
                                    AppGlobals.logError(e);
                                }
                            }
                        });

                    }


                }
            });
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Without an activity nothing is shown.
     */
    @Override
    public void onCancelled() {
        try {
            MainScreenController activity = AppGlobals.getInstance().getActivity();
            if (activity != null) {
                activity.showPermissionRequired();
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Home key presses from homeWatcher cause no action.
     */
    @Override
    public void onHomeKey() {
        try {
            doNothing();
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }


    /**
     * setEnabled is called only when the requested value differs from the client's current one, so
     * repeated calls with the same value do nothing.
     */
    @Override
    public void setClientEnabled(boolean enabled) {
        try {
            if (client.isEnabled() != enabled) {
                client.setEnabled(enabled);
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * The reply comes back through onSchedulerConfig.
     */
    @Override
    public void fetchSchedulerConfig(String deviceId) {
        try {
            client.fetchSchedulerConfig(deviceId);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Search results come back through the client listener callbacks, such as onSensorFound.
     */
    @Override
    public void searchSensor(String label) {
        try {
            client.searchSensor(label);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * The index is stored as given, and getTimeType reads it back.
     */
    @Override
    public void setTimeType(int index) {
        try {
            settings.setTimeType(index);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Stored in settings as the pipe radius; getPipeRadius reads it back.
     */
    @Override
    public void setPipeRadius(int index) {
        try {
            settings.setRadiusForPipes(index);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * barcodeManager is null when onCreate ran without an activity. startScan then throws and is
     * logged, and no scan begins.
     */
    @Override
    public void startBarcodeScan(int index) {
        try {
            // The request id is recorded only after startScan returns. A throwing start leaves the
            // previous id, so takeScannedCode will not match the new request.
            barcodeManager.startScan();
            scanRequestId = index;
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * The state is set to LOGING_IN only after the sign-in request has been sent. onSignInResult
     * later moves it to IN, or leaves it and shows the error. A throw from signIn skips the state
     * change.
     */
    @Override
    public void signIn(String email, String password, boolean remember) {
        try {
            fbManager.signIn(email, password);
            client.setLoginState(LoginState.LOGING_IN);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    @Override
    public void sendPasswordReset(String email) {
        try {
            final MainScreenController activity = AppGlobals.getInstance().getActivity();
            // A non-null return is text to show at once as a toast.
            final String converted = fbManager.sendPasswordReset(email);
            // null: the request went out, and its outcome is shown when it completes.
            if (converted == null) {
                return;
            }
            activity.postTask(new Runnable() {
                @Override
                public void run() {
                    activity.showToast(converted);
                }
            });
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    @Override
    public void updateSop(int layerId, GeoPoint point, boolean value, OptionItem paper, OptionItem style, String hint, String label) {
        try {
            // client.updateSop takes the style code before the paper code; addSop passes them to
            // client.addSop the other way round.
            client.updateSop(layerId, point,  value, style.getValue(), paper.getValue(), hint, label);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * The sensor id goes to the client as is.
     */
    @Override
    public void removeSensor(int sensorId) {
        try {
            client.removeSensor(sensorId);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * The parameters arrive style first, but the client receives paper first.
     */
    @Override
    public void addSop(GeoPoint point, OptionItem style, OptionItem paper, String label, String message) {
        try {
            client.addSop(point, paper.getValue(), style.getValue(), label, message);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * The SOP point is handed to the client, which attaches the sensor to it.
     */
    @Override
    public void addSensor(SopPoint sop) {
        try {
            client.addSensor(sop);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * There is no catch here, so a missing settings object throws to the caller.
     */
    @Override
    public String getPassword() {
        return settings.getPassword();
    }

    /**
     * All fields are passed through unchanged, including the detect and repair dates and the
     * comment.
     */
    @Override
    public void addAlert(int alertId, GeoPoint point, OptionItem priority, OptionItem type, OptionItem status, OptionItem nature, OptionItem cause, OptionItem material, OptionItem coating, OptionItem repair, double diameter, Date detectDate, final Date repairDate, String address, final String comment) {
        try {
            client.addAlert(alertId, point, priority, type, status, nature, cause, material, coating, repair, diameter, detectDate, repairDate, address, comment);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Returns the client's code. When the call throws, 0 is returned.
     */
    @Override
    public int updateSensorDetails(int typeId,  String name, GeoPoint point, String message, Sensor.SensorType pattern, Sensor.SyncType type, Sensor.InstallationType sensor, String photoUserPath, String  preset, boolean attachSensor) {
         int res = 0;
        try {
            res = client.updateSensorDetails(typeId, name, point, message, pattern,
                    type, sensor, photoUserPath, preset, attachSensor);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return res;
    }

    /**
     * The search runs on the calling thread, asks for at most one result and uses the client's
     * estimated location as the bias point. Only the posted display step runs on the controller.
     * With no result nothing is shown.
     */
    @Override
    public void searchAddress(final String note) {
        try {
            final MainScreenController activity = AppGlobals.getInstance().getActivity();
            final ResultHolder<List<Address>> result = new ResultHolder<>();
            GeoPoint point = client.estimateLocation();
            geoCoder.searchAddress(note, result, 1, point);
            activity.postTask(new Runnable() {
                @Override
                public void run() {
                    if (result.value != null && !result.value.isEmpty()) {
                        Address address = result.value.get(0);
                        // GeoPoint takes longitude before latitude here.
                        GeoPoint found = new GeoPoint(address.getLongitude(), address.getLatitude());
                        activity.showLocation(found);
                    }
                }
            });
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Returns null when the client is missing or throws.
     */
    @Override
    public List<SqlValued> getSopFilterValues() {
        try {
            return client.getSopFilterValues();
        } catch (Throwable e) {
            AppGlobals.logError(e);
            return null;
        }
    }

    /**
     * Returns null when the client is missing or throws.
     */
    @Override
    public List<SqlValued> getSensorFilterValues() {
        try {
            return client.getSensorFilterValues();
        } catch (Throwable e) {
            AppGlobals.logError(e);
            return null;
        }
    }

    /**
     * Fixes from the provider go out with both flags false; setManualLocation sends true for both.
     * Fixes that arrive before the client exists, or while location is disabled, are dropped.
     */
    @Override
    public void onLocationUpdate(GeoPoint location) {
        try {
            if (client != null && locationEnabled) {
                client.updateLocation(location, false, false);
            }
        } catch(Throwable e) {
            AppGlobals.logError(e);
        }
    }

    @Override
    public int setManualLocation(GeoPoint location) {
        int nRc;
        try {
            client.updateLocation(location, true, true);
            // Pushes the location with both flags set, then releases the provider. While
            // locationEnabled is true, the next locationTick creates and attaches a new one.
            nRc = releaseLocationService();
        } catch (Throwable e) {
            AppGlobals.logError(e);
            nRc = 39;
        }
        return nRc;
    }

    /**
     * The result comes back later through onAddress.
     */
    @Override
    public void fetchAddress(GeoPoint location) {
        try {
            client.fetchAddress(location);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Returns null when the client is missing or throws.
     */
    @Override
    public List<SqlValued> getAlertFilterValues() {
        try {
            return client.getAlertFilterValues();
        } catch (Throwable e) {
            AppGlobals.logError(e);
            return null;
        }
    }

    /**
     * Returns null when the client is missing or throws.
     */
    @Override
    public OptionsManager getAppOptions() {
        try {
            return client.getAppOptions();
        } catch (Throwable e) {
            AppGlobals.logError(e);
            return null;
        }
    }

    /**
     * There is no catch; before mainInit the missing client throws to the caller.
     */
    @Override
    public ProjectInfo getProjectInfo() {
        return client.getProjectInfo();
    }

    /**
     * Returns the project the client currently holds, which selectProject sets.
     */
    @Override
    public Envelope getSession() {
        return client.getProject();
    }


    /**
     * Success only changes the client's login state. Failure shows the error message through the
     * controller's postTask.
     */
    @Override
    public void onSignInResult(boolean success, String errorMessage) {
        try {
            AppGlobals.log("onLoginComplete: " + success);

            if (success) {
                client.setLoginState(LoginState.IN);
            } else {
                final MainScreenController controller = AppGlobals.getInstance().getActivity();
                controller.postTask(new Runnable() {
                    @Override
                    public void run() {
                        controller.showLoginError(errorMessage);
                    }
                });

            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }



    /**
     * Every result is posted to the controller. For a successful device install with a message,
     * the JSON's DeviceID is read. onDeviceInstalled is called directly, not posted, only when
     * that id has the "000" prefix.
     */
    @Override
    public void onRequestResult(boolean result, boolean commit, InstallClient.ClientListener.ResultCode code, RequestType request, final String message) {
        try {
            final MainScreenController activity = AppGlobals.getInstance().getActivity();
            activity.postTask(new Runnable() {
                @Override
                public void run() {
                    activity.showRequestResult(result, commit, code, request, message);
                }
            });
            switch(request) {
                case INSTALL_DEVICE:
                    if (code == InstallClient.ClientListener.ResultCode.SUCCESS && message != null) {
                        JsonObject response = new JsonObject(message);
                        String deviceId = response.getString("DeviceID");
                        if (deviceId.startsWith("000")) {
                            activity.onDeviceInstalled();
                        }
                    }
                    break;
                default:
                    break;

            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * The flag is stored in settings, and isPipesEnabled reads it back.
     */
    @Override
    public void setPipesEnabled(boolean isChecked) {
        try {
            settings.setShowPipes(isChecked);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Returns false when settings cannot be read.
     */
    @Override
    public boolean isPipesEnabled() {
        boolean autoSave;
        try {
            autoSave = settings.isShowPipes();
        } catch (Throwable e) {
            AppGlobals.logError(e);
            autoSave = false;
        }
        return autoSave;
    }

    /**
     * Returns null before the client exists or when it throws.
     */
    @Override
    public List<Envelope> getSessions() {
        try {
            if (client != null)  {
                return client.getProjects();
            } else {
                return null;
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
            return  null;
        }
    }

    /**
     * The UI is updated first, then the client, then the saved project key. If a step throws, the
     * later ones are skipped and 39 is returned.
     */
    @Override
    public int selectProject(Envelope data) {
        int nRc = 0;
        try {

            MainScreenController activity = AppGlobals.getInstance().getActivity();
            activity.showSession(data);
            client.setProject(data);

            settings.setLastProjectId(data.key);
        } catch (Throwable e) {
            nRc = 39;
            AppGlobals.logError(e);
        }
        return nRc;
    }

    /**
     * Returns null when the client is missing or throws.
     */
    @Override
    public List<String> getTemplates() {
        try {
            return client.getTemplates();
        } catch (Throwable e) {
            AppGlobals.logError(e);
            return null;
        }
    }

    @Override
    public void installDevice(int typeId, int value, GeoPoint point, String text, final String name, String message, String hint, Sensor.SensorType pattern, Sensor.SyncType type, Sensor.InstallationType paper, boolean isNew) {
        try {
            // client.installDevice takes hint, message and name in that order, which differs from
            // this method's parameter order.
            client.installDevice(typeId, value, point, text, hint, message, name, pattern, type, paper, isNew);
            // Stored only after the client call returns; a throw from installDevice leaves the
            // settings unchanged.
            settings.setSensorParams(pattern, type, paper);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * After posting the results, the same id goes on to fetchDeviceStatus, which forwards it only
     * when it has the "000" prefix.
     */
    @Override
    public void onBitResults(final String dataId, List<Record> prefix) {
        try {
            MainScreenController activity = AppGlobals.getInstance().getActivity();
            activity.postTask(new Runnable() {
                @Override
                public void run() {
                    activity.showBitResults(dataId, prefix);
                }
            });
            fetchDeviceStatus(dataId);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Requests the data for the record's serial number and date, and the reply arrives through
     * onBitData.
     */
    @Override
    public void requestBit(BitG5Record record) {
        try {
            client.fetchBitData(record.serialNumber, record.getDate());
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Returns null before the client exists or when it throws.
     */
    @Override
    public GeoPoint estimateLocation() {
        GeoPoint res = null;
        try {

            if (client != null) {
                res = client.estimateLocation();
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return res;
    }

    /**
     * The address text comes from fetchAddress and is handed to the controller through postTask.
     */
    @Override
    public void onAddress(final String id) {
        try {
            MainScreenController activity = AppGlobals.getInstance().getActivity();
            activity.postTask(new Runnable() {
                @Override
                public void run() {
                    activity.showAddress(id);
                }
            });
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Recent-apps presses from homeWatcher cause no action.
     */
    @Override
    public void onRecentApps() {
        try {
            doNothing();
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Returns the value cached by the last poll, which stays TEMP_INITIALIZE until the first tick
     * after mainInit.
     */
    @Override
    public LoginState getLoginState() {
        return loginState;
    }

    /**
     * Everything is written under one fixed logcat tag, with the given tag placed in front of the
     * message.
     */
    @Override
    public void DebugPrint(String TAG, String msg) {
        Log.d("AQINST", TAG + ", " + msg);
    }

    /**
     * The full stack trace is turned into one string and logged through the text overload.
     */
    @Override
    public void DebugPrint(String TAG, Throwable tr) {
        StringWriter sw = new StringWriter();
        tr.printStackTrace(new PrintWriter(sw));
        DebugPrint(TAG, sw.toString());
    }

    @Override
    public void setLocationEnabled(boolean enabled) {
        try {
           // locationEnabled controls whether the location provider is created and whether location
           // updates reach the client.
           locationEnabled = enabled;
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * The status reading is posted to the controller's postTask.
     */
    @Override
    public void onStatusLogs(String dataId, SignalReading datum) {
        try {
            MainScreenController activity = AppGlobals.getInstance().getActivity();
            activity.postTask(new Runnable() {
                @Override
                public void run() {
                    activity.showStatusReading(dataId, datum);
                }
            });
            // Only "000"-prefixed ids go on to fetchSchedulerConfig; the reading itself is always
            // posted.
            if (dataId.startsWith("000")) {
                fetchSchedulerConfig(dataId);
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * The device properties are posted to the controller as they arrive.
     */
    @Override
    public void onBitData(final String dataId, List<DeviceInfo> properties) {
        try {
            MainScreenController activity = AppGlobals.getInstance().getActivity();
            activity.postTask(new Runnable() {
                @Override
                public void run() {
                    activity.showBitData(dataId, properties);
                }
            });
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Shows the configuration that fetchSchedulerConfig requested.
     */
    @Override
    public void onSchedulerConfig(final String dataId,  final ScheduleStatus data) {
        try {
            MainScreenController activity = AppGlobals.getInstance().getActivity();
            activity.postTask(new Runnable() {
                @Override
                public void run() {
                    activity.showSchedulerConfig(dataId, data);
                }
            });
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Returns null when the client is missing or throws.
     */
    @Override
    public List<RequestType> getPendingRequests() {
        try {
            return client.getPendingRequests();
        } catch (Throwable e) {
            AppGlobals.logError(e);
            return null;
        }
    }

    /**
     * Falls back to G4 when settings cannot be read.
     */
    @Override
    public InstallationOption getInstallationMode() {
        InstallationOption optionsList = InstallationOption.G4;
        try {
            optionsList = settings.getInstallationMode();
        } catch (Throwable e) {
            AppGlobals.logError(e);

        }
        return optionsList;
    }

    /**
     * A blocked permission causes no action here; the blocked case is handled in
     * onPermissionsResult.
     */
    @Override
    public void onPermissionBlocked() {

    }

    /**
     * Falls back to METER when settings cannot be read.
     */
    @Override
    public DistanceUnit getMeasurementUnit() {
        DistanceUnit unit = DistanceUnit.METER;
        try {
            unit = settings.getMeasurementUnit();
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }

        return unit;
    }

    /**
     * The code starts at 39 and becomes 0 only after the setter returns. An exception is swallowed
     * without being logged.
     */
    @Override
    public int setMeasurementUnit(DistanceUnit unit) {
        int nRc = 39;
        try {
            settings.setMeasurementUnit(unit);
            nRc = 0;
        } catch (Throwable e) {
        }
        return nRc;
    }

    /**
     * Same pattern as setMeasurementUnit: 0 on success, 39 on an unlogged exception.
     */
    @Override
    public int setDiameterUnit(DiameterUnit unit) {
        int nRc = 39;
        try {
            settings.setDiameterUnit(unit);
            nRc = 0;
        } catch (Throwable e) {
        }
        return nRc;
    }

    /**
     * A point layer is invalidated only when its filter value list is non-empty, while pipes are
     * always invalidated. For example, empty sensor values with non-empty alert values refresh
     * alerts and pipes but not sensors. It returns 0 even when a call throws.
     */
    @Override
    public int refreshLayers() {
        try {
            List<SqlValued> alertFilterValues = client.getAlertFilterValues();
            List<SqlValued> sensorFilterValues = client.getSensorFilterValues();
            List<SqlValued> sopFilterValues = client.getSopFilterValues();
            if (alertFilterValues != null && !alertFilterValues.isEmpty()) {
                client.invalidateLayer(LayerType.ALERTS);
            }
            if (sensorFilterValues != null && !sensorFilterValues.isEmpty()) {
                client.invalidateLayer(LayerType.SENSORS);
            }
            if (sopFilterValues != null && !sopFilterValues.isEmpty()) {
                client.invalidateLayer(LayerType.SOPS);
            }
            client.invalidatePipes();
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return 0;
    }

    /**
     * Returns null when settings cannot be read.
     */
    @Override
    public Sensor.InstallationType getDefaultInstallationType() {
        try {
           return settings.getInstallType();
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return null;
    }

    /**
     * Returns null when settings cannot be read.
     */
    @Override
    public Sensor.SensorType getDefaultSensorType() {
        try {
            return settings.getSensorType();
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return null;
    }

    /**
     * Returns null when settings cannot be read.
     */
    @Override
    public Sensor.SyncType getDefaultSyncType() {
        Sensor.SyncType type = null;
        try {
            type = settings.getSyncType();
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return type;
    }

    /**
     * True from startWorkerThread until stopWorkerThread clears it, even before the thread has
     * actually ended.
     */
    @Override
    public boolean isRunning() {
        return running.value.booleanValue();
    }

    /**
     * No work is done here; layer refreshes come from the client through pushClientUpdates.
     */
    @Override
    public void update() {
    }

    /**
     * No work is done here; layers are reloaded by pushClientUpdates.
     */
    @Override
    public void updateLayers() {
    }

    /**
     * The alert radius is stored as the radius for the point layers.
     */
    @Override
    public void setAlertRadius(int index) {
        try {
            settings.setRadiusForLayers(index);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Returns 0 when settings cannot be read.
     */
    @Override
    public int getAlertRadius() {
        int index;
        try {
            index = settings.getRadiusForLayers();
        } catch (Throwable e) {
            AppGlobals.logError(e);
            index = 0;
        }
        return index;
    }

    /**
     * Returns 0 when settings cannot be read.
     */
    @Override
    public int getPipeRadius() {
        int width;
        try {
            width = settings.getRadiusForPipes();
        } catch (Throwable e) {
            AppGlobals.logError(e);
            width = 0;
        }
        return width;
    }

    /**
     * Returns 0 when settings cannot be read.
     */
    @Override
    public int getTimeType() {
        int opacity;
        try {
            opacity = settings.getTimeType();
        } catch (Throwable e) {
            AppGlobals.logError(e);
            opacity = 0;
        }
        return opacity;
    }

    /**
     * The results come back through onBitResults, which then asks for the device status.
     */
    @Override
    public void fetchBitResult(String deviceId) {
        try {
            client.fetchBitResult(deviceId);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Falls back to IMPERIAL when settings cannot be read.
     */
    @Override
    public DiameterUnit getDiameterUnit() {
        DiameterUnit unit = DiameterUnit.IMPERIAL;
        try {
            unit = settings.getDiameterUnit();
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return unit;
    }

    /**
     * There is no catch; a missing settings object throws to the caller.
     */
    @Override
    public String getLastProjectId() {
        return settings.getLastProjectId();
    }

    @Override
    public String getUserName() {
        return settings.getUserName();
    }

    /**
     * Returns null when external storage has no files directory or the lookup throws.
     */
    @Override
    public String getDataPath() {
        String path = null;
        try {
            File externalFilesDir = getExternalFilesDir(null);
            if (externalFilesDir != null) {
                path = externalFilesDir.getPath();
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return path;
    }

    /**
     * There is no catch; a missing settings object throws to the caller.
     */
    @Override
    public LocationProviderType getLocationProviderType() {
        return settings.getLocationType();
    }

    /**
     * initLocationService builds a provider only when the field is null, so the old one is
     * released first and a provider of the new type is attached at once. While location is
     * disabled, only the type is saved and the old provider is dropped.
     */
    @Override
    public int setLocationProviderType(LocationProviderType type) {
        int nRc;
        try {
            settings.setLocationType(type);
            releaseLocationService();
            initLocationService();
            nRc = 0;
        } catch (Throwable e) {
            AppGlobals.logError(e);
            nRc = 39;
        }
        return nRc;
    }

    /**
     * Nothing starts while location is disabled; otherwise it builds the provider if needed and
     * attaches it.
     */
    @Override
    public void startLocationUpdates() {
        try {
            initLocationService();
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Only the current location provider gets these results, through a local copy of the field.
     * With no provider they are ignored.
     */
    @Override
    public void onPermissionsResult(Activity activity, int nRequest, String[] permissions, int[] nResult) {
        BaseLocationManager manager = locationService;
        if (manager != null) {
            manager.onPermissionResult(activity, nRequest, permissions, nResult);
        }
    }

    /**
     * Sign-out runs first, then the settings and client state are reset, then the UI is cleared. A
     * throw at any step skips the later ones and returns 39.
     */
    @Override
    public int signOut() {
        int nRc;
        try {
            fbManager.signOut();
            settings.reset();
            client.resetState();
            startClientRefresh();
            nRc = 0;
        } catch (Throwable e) {
            AppGlobals.logError(e);
            nRc = 39;
        }
        return nRc;
    }

    /**
     * Always returns the fixed string "2.1.14".
     */
    @Override
    public String getVersion() {
        String version;
        try {
            version = "2.1.14";
        } catch (Throwable e) {
            AppGlobals.logError(e);
            version = "1.0.0";
        }
        return version;
    }

    /**
     * "en" is kept if reading the default locale throws.
     */
    @Override
    public String getLanguage() {
        String language = "en";
        try {
            language = Locale.getDefault().getLanguage();
            // Java reports Hebrew with its legacy code
            if (language.equals("iw")) {
                language = "he";
            }
            AppGlobals.log(String.format("language: %s", language));
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return language;
    }

    /**
     * There is no catch; before mainInit the missing auth manager throws to the caller.
     */
    public String getOwnerName() {
        return fbManager.getEmail();
    }

    /**
     * The callback is handed to the auth manager, which answers it with the token.
     */
    @Override
    public void fetchIdToken(Session.TokenCallback callback) {
        try {
            fbManager.fetchIdToken(callback);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Returns 0 after posting the preview to the controller, or 39 when posting throws.
     */
    @Override
    public int onImageReceived(final byte[] data, final Uri uri) {
        int nRc;
        try {
            final MainScreenController activity = AppGlobals.getInstance().getActivity();
            activity.postTask(new Runnable() {
                @Override
                public void run() {
                    activity.showImagePreview(data, uri);
                }
            });
            nRc = 0;
        } catch (Throwable e) {
            AppGlobals.logError(e);
            nRc = 39;
        }
        return nRc;
    }

    /**
     * There is no catch; the network monitor fills the holder and returns its own result.
     */
    @Override
    public boolean fetchNetworkState(ResultHolder<NetworkMonitor.NetworkState> state) {
        return networkConnectivity.fetchState(state);
    }

    /**
     * Returns 13 once the update is posted. It returns 0 when there is no activity or the lookup
     * throws.
     */
    @Override
    public int onStateChanged(final NetworkMonitor.NetworkState state) {
        int nRc = 0;
        try {
            final MainScreenController activity = AppGlobals.getInstance().getActivity();
            if (activity != null) {
                activity.postTask(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            activity.updateNetworkState(state);
                        } catch (Throwable e) {
                            AppGlobals.logError(e);
                        }
                    }
                });
                nRc = 13;
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return nRc;
    }

    /**
     * Returns "" before the client exists, or when the lookup throws, such as when there is no
     * project info.
     */
    public String getInstallerName() {
        String name = "";
        try {
            if (client != null) {
                name = client.getProjectInfo().installerName;
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return name;
    }

    /**
     * A new capture object is built and prepared on each call.
     */
    @Override
    public void startCapture() {
        try {
            // Capture uses the fixed settings in captureSettings. Each data chunk from the client
            // goes to capture.process, and 0 is returned to continue.
            final DefaultVoiceCapture capture = new DefaultVoiceCapture(captureSettings);
            capture.prepare();
            client.startCapture(new CaptureCallback.Listener() {
                @Override
                public int onData(ResultHolder<byte[]> result) {
                    capture.takeCorrelationSample(result);
                    return 0;
                }

                // The "Finish" toast is shown whatever the result flag says, through the
                // controller's postTask.
                @Override
                public void onFinished(boolean result) {
                    AppGlobals.getInstance().getActivity().postTask(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CInstallWorker.this, "Finish", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * These are fixed capture settings for startCapture: every query returns zero, false or null,
     * and setters do nothing.
     */
    private VoiceSettings captureSettings = new VoiceSettings() {
        // Each call returns a new, empty SurveySample.
        @Override
        public SurveySample getPreset() {
            return new SurveySample();
        }

        @Override
        public boolean isRepeat() {
            return false;
        }

        @Override
        public double getDurationMs() {
            return 0;
        }

        @Override
        public NoiseMode getCalcMode() {
            return null;
        }

        @Override
        public boolean isRefineEnabled() {
            return false;
        }

        @Override
        public boolean isEqualizerEnabled() {
            return false;
        }

        @Override
        public int getInitCode() {
            return 0;
        }

        @Override
        public int getVolume() {
            return 0;
        }

        @Override
        public int getMaxVolume() {
            return 0;
        }

        @Override
        public void updateSilence(boolean isSilent, long decreaseVolume) {

        }

        @Override
        public double getVelocity() {
            return 0;
        }

        // No energy values are kept, so null is returned.
        @Override
        public double[] getEnergies() {
            return null;
        }

        @Override
        public void setSettings(SurveySample settings) {

        }

        @Override
        public int getBufferSize() {
            return 0;
        }

        @Override
        public int getSampleCount() {
            return 0;
        }

        @Override
        public boolean isDataReady() {
            return false;
        }

        @Override
        public boolean isPresetLoaded() {
            return false;
        }
    };
}
