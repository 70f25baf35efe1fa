/*
 * Interface whose methods cover projects and sessions, sign-in, units and radii settings, map
 * layers and filters, sensors, SOPs and alerts, location and photos. AppGlobals keeps one as its
 * logger and forwards log lines to logMessage once it is set. It also extends the home-key,
 * location, photo and network-state listener interfaces and Countable, so one implementation
 * receives those events as well. Queries return settings and lists, while most edits take long
 * positional argument lists of GeoPoint, OptionItem and Sensor enum values.
 */
package com.prilavan.globals;

import android.app.Activity;
import android.net.Uri;

import app.api.LoginState;
import app.api.RequestType;
import app.api.ResultHolder;
import app.leak.model.Sensor;
import app.leak.model.SopPoint;
import app.leak.model.SqlValued;
import app.sample.GeoPoint;
import app.options.OptionItem;
import app.options.OptionsManager;
import app.core.model.StockAction;
import app.telemetry.Envelope;
import app.telemetry.ProjectInfo;
import app.api.telemetry.records.BitG5Record;

import com.prilavan.HomeKeyListener;
import com.prilavan.globals.enums.DiameterUnit;
import com.prilavan.globals.enums.DistanceUnit;
import com.prilavan.spinner.InstallationOption;
import com.prilavan.ui.filter.option.AssetFilter;
import com.prilavan.ui.filter.option.DeviceFilter;
import com.prilavan.ui.filter.option.StatusFilter;
import com.views.LayersManagerFiltersContainer;
import com.rentatro.ASPhotoManager;
import com.rentatro.NetworkMonitor;
import com.rentatro.location.CoordinateSystem;
import com.rentatro.location.LocationUpdateListener;
import com.rentatro.location.LocationProviderType;

import java.util.Date;
import java.util.List;

/**
 * An implementation must also satisfy Countable and the four listener interfaces named here.
 */
public interface ProjectHost extends HomeKeyListener, LocationUpdateListener, ASPhotoManager.PhotoListener, NetworkMonitor.NetworkStateListener, Countable {
    void uploadImage(String itemType, int itemId, Uri uri);
    /**
     * The state goes into holder; the boolean result is reported apart from that value.
     */
    boolean fetchNetworkState(ResultHolder<NetworkMonitor.NetworkState> holder);
    void refreshAll();
    List<RequestType> getPendingRequests();
    Envelope getSession();
    List<Envelope> getSessions();
    void retryLastInstall(int deviceId);
    boolean isAssemblyLineUser();
    int selectProject(Envelope session);
    int getTimeType();
    InstallationOption getInstallationMode();
    DiameterUnit getDiameterUnit();
    DistanceUnit getMeasurementUnit();
    String getPassword();
    String getLastProjectId();
    void pickImage();
    void startLocationUpdates();
    String getUserName();
    String getVersion();
    /**
     * Returns nothing, whereas AuthService.sendPasswordReset returns a failure message; that text
     * is not available through this method.
     */
    void sendPasswordReset(String email);
    List<SqlValued> getSopFilterValues();
    void fetchAddress(GeoPoint point);
    GeoPoint estimateLocation();
    void setFilters(LayersManagerFiltersContainer.FilterGroup filters);
    void updateLists(boolean flag, List<StatusFilter> statusLists, List<AssetFilter> assetLists, List<DeviceFilter> deviceFilters);
    /**
     * Takes the activity plus the request code, permission names and grant results, in the shape
     * of Android's permission-result callback.
     */
    void onPermissionsResult(Activity activity, int code, String[] items, int[] results);
    List<SqlValued> getAlertFilterValues();
    int takePhoto();
    int setManualLocation(GeoPoint point);
    void setAlertRadius(int radius);
    List<SqlValued> getSensorFilterValues();
    List<String> getTemplates();
    Sensor.SensorType getDefaultSensorType();
    Sensor.InstallationType getDefaultInstallationType();
    Sensor.SyncType getDefaultSyncType();
    void removeSensor(int sensorId);
    /**
     * Returns int, whereas AuthService.signOut returns nothing.
     */
    int signOut();
    boolean isSignedOut();
    void setClientEnabled(boolean enabled);
    boolean isLocked();
    void setPipesEnabled(boolean enabled);
    LocationProviderType getLocationProviderType();
    void setTimeType(int timeType);
    void setCoordinateSystem(CoordinateSystem system);
    int getPipeRadius();
    int getAlertRadius();
    LoginState getLoginState();
    ProjectInfo getProjectInfo();
    int refreshLayers();
    String takeScannedCode(int requestId);
    boolean isPipesEnabled();
    void setPipeRadius(int radius);
    void startBarcodeScan(int requestId);
    void fetchBitResult(String deviceId);
    void fetchSchedulerConfig(String deviceId);
    void setLocationEnabled(boolean enabled);
    /**
     * The remember flag has no counterpart in AuthService.signIn, whose outcome arrives only
     * through AuthCallback.onSignInResult.
     */
    void signIn(String email, String password, boolean remember);
    void searchAddress(String address);
    void fetchAssembly(String deviceId);
    void searchSensor(String sensorId);
    GeoPoint toWgs84(GeoPoint point);
    void updateSop(int sopId, GeoPoint point, boolean moved, OptionItem sopType, OptionItem state, String address, String comment);
    /**
     * Fifteen positional arguments, eight of them OptionItem in a row; a swap among these compiles
     * silently, so callers must match this order exactly.
     */
    void addAlert(int alertId, GeoPoint point, OptionItem priority, OptionItem type, OptionItem status, OptionItem nature, OptionItem cause, OptionItem material, OptionItem coating, OptionItem repair, double diameter, Date detectDate, Date repairDate, String address, String comment);
    void addSop(GeoPoint point, OptionItem sopType, OptionItem state, String address, String comment);
    void fetchDeviceStatus(String deviceId);
    OptionsManager getAppOptions();
    void setInstallationOption(InstallationOption option);
    GeoPoint toMapCoordinates(GeoPoint point);
    int setDiameterUnit(DiameterUnit unit);
    int setMeasurementUnit(DistanceUnit unit);
    void uninstallSensor(int entryID, GeoPoint point, StockAction action, String name, boolean clear);
    void addSensor(SopPoint sop);
    void requestBit(BitG5Record record);
    int setLocationProviderType(LocationProviderType type);
    /**
     * Takes SensorType, SyncType and InstallationType in that order, the same order as
     * installDevice below.
     */
    int updateSensorDetails(int entryID, String name, GeoPoint point, String desc, Sensor.SensorType sensorType, Sensor.SyncType syncType, Sensor.InstallationType installType, String hint, String tag, boolean clear);
    /**
     * The parameters named paperSize, units and orientation hold SensorType, SyncType and
     * InstallationType values; the types, not the names, say what each one is.
     */
    void installDevice(int entryID, int entryID2, GeoPoint point, String desc, String value, String hint, String value2, Sensor.SensorType paperSize, Sensor.SyncType units, Sensor.InstallationType orientation, boolean flag);
    void startCapture();
    /**
     * Drops the per-dialog selection (a pending barcode request) before a new details dialog opens.
     */
    void resetSelection();
    /**
     * Once this host is passed to AppGlobals.setLogger, every AppGlobals.log and logError call
     * ends here, so logging through AppGlobals from inside this method would call it again.
     */
    void logMessage(String message);
    boolean isRunning();
    /**
     * update and updateLayers run on every UI tick while the side menu is open. The worker keeps
     * its state current on its own loop, so they have nothing to add.
     */
    void update();
    void updateLayers();
}
