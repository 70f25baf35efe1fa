/*
 * Lets code outside the activity, such as FirebaseAuthService, drive the main screen through the
 * object it gets from AppGlobals. That object is a MainActivity, so MainActivity must implement
 * this interface. Most members are void commands that open, close or update parts of the screen. A
 * few return int or boolean values or hand back map objects such as the presenter, the current map
 * type or a computed MapItem.
 */
package com.prilavan.globals;

import android.graphics.Point;
import android.net.Uri;

import androidx.fragment.app.DialogFragment;

import app.api.RequestType;
import app.leak.model.Leak;
import app.leak.model.Pipe;
import app.leak.model.Sensor;
import app.leak.model.SopPoint;
import app.sample.GeoPoint;
import app.options.OptionItem;
import app.api.InstallClient.ClientListener.ResultCode;
import app.telemetry.DeviceInfo;
import app.telemetry.Envelope;
import app.telemetry.ScheduleStatus;
import app.telemetry.SignalReading;
import app.api.telemetry.records.BitG5Record;
import app.api.telemetry.records.Record;

import com.prilavan.map.MapPresenter;
import com.prilavan.map.SearchFragment;
import com.prilavan.leak.LeakType;
import com.prilavan.leak.infowindow.LeakInfoMarker;
import com.prilavan.leak.infowindow.SensorItem;
import com.prilavan.leak.infowindow.SopMarker;
import com.prilavan.map.overlay.MapItem;
import com.prilavan.map.overlay.MapProvider;
import com.prilavan.map.overlay.MapType;
import com.garmelix.terminalio.TIOPeripheral;
import com.rentatro.NetworkMonitor;

import java.util.List;

/**
 * Operations on the main screen: its map and layers, the dialogs and panels it opens, the BLE scan
 * and connection, and the projects. It does not extend Countable, so count() is not part of it.
 */
public interface MainScreenController {
    void closeSearch();
    void hideDialog(DialogFragment fragment);
    void closeEditSop(boolean loading);
    int showAdvancedSettings();
    int showLoginError(String message);
    void navigateTo(GeoPoint point);
    void showAssembly(String deviceId);
    /**
     * Takes a resource id; the String overload below takes the text itself, and the argument's
     * static type decides at compile time which one runs.
     */
    void showToast(int resourceId);
    boolean isConnecting();
    boolean isDeviceConnected();
    void showAddress(String address);
    void postTask(Runnable task);
    void showPermissionRequired();
    /**
     * FirebaseAuthService calls this from a Task completion listener, which Firebase runs on the
     * main thread, passing either a fixed text or an exception message that can be null.
     */
    void showToast(String message);
    void setUploadResult(boolean success);
    void showSchedulerConfig(String name, ScheduleStatus scheduleStatus);
    void showBitData(String name, List<DeviceInfo> list);
    void setAlerts(List<Leak> alerts);
    void clearProjects();
    void showProjectPicker(List<Envelope> sessions);
    void showSession(Envelope session);
    void setPipes(List<Pipe> pipes);
    void showFoundSensor(GeoPoint point, Envelope session);
    void setSensors(List<Sensor> sensors);
    void showLeakPosition();
    void dismissAddAlert();
    /**
     * ProjectHost declares requestBit with the same signature, so an object implementing both
     * interfaces serves both calls with one method.
     */
    void requestBit(BitG5Record record);
    void closeMeasurement();
    void attachTerminal(TIOPeripheral terminal);
    void setSops(List<SopPoint> sops);
    void editSop(SopPoint sop);
    void detachTerminal(TIOPeripheral terminal);
    void showBitAndStatus(String deviceId);
    int exitApp();
    void stopScan();
    /**
     * Takes the same item type and item id that ProjectHost.uploadImage takes together with an
     * image Uri.
     */
    void showImageUpload(String itemType, int itemId);
    void showStatusReading(String name, SignalReading reading);
    int updateNetworkState(NetworkMonitor.NetworkState state);
    void clearPipes();
    void showBleScanner();
    void showImagePreview(byte[] bytes, Uri uri);
    void closeLeakPosition();
    MapPresenter getMapPresenter();
    void closeBleScanner();
    int getZoomLevel();
    void startBleScan();
    void clearLayer(LeakType leakType);
    void showAddAlert(LeakInfoMarker item, GeoPoint point);
    void removeMarker(SopMarker marker);
    void updateMarker(SopMarker marker);
    int showSensorDetails(SensorItem sensorItem);
    int showSopDetails(SopMarker marker);
    void toggleMeasurement(MapProvider provider);
    void setMapType(MapType mapType);
    void setSearchType(SearchFragment.SearchType type);
    void showBitResults(String name, List<Record> records);
    void removeItem(MapItem item);
    void showLocation(GeoPoint point);
    /**
     * The two booleans are unnamed, so callers must keep their positional order; nothing in the
     * types tells them apart.
     */
    void showRequestResult(boolean flag1, boolean flag2, ResultCode code, RequestType type, String message);
    boolean isMeasuring();
    void showLayersManager();
    /**
     * Two OptionItem parameters of the same type follow each other, so swapping them still
     * compiles.
     */
    MapItem calculatePosition(MapItem item, LeakType leakType, Point point, OptionItem opt1, OptionItem opt2);
    void sendBitRequest();
    MapType getCurrentPage();
    boolean isScanning();
    void onDeviceInstalled();
}
