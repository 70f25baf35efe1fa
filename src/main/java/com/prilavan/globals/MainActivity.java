/*
 * Runs the app's single screen and acts as its controller. It builds the login and map fragments,
 * puts overlay fragments and dialogs on top of them, and routes calls from the worker returned by
 * AppGlobals into those views. A Handler tick every 100 ms, started in onStart and
 * onActivityResult and stopped in onStop, calls count() on this activity and on each visible or
 * attached fragment. That tick also switches between login and map according to the worker's
 * LoginState. fragmentStack and currentFragment track which overlay gets messages and back
 * presses, with mainFragment at the bottom. BLE work goes through a TIOManager scanner with an 8 s
 * scan timeout and a BluetoothManager whose listener turns frames and connection events into
 * dialogs.
 */
package com.prilavan.globals;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.api.InstallClient.ClientListener.ResultCode;
import app.api.JsonObject;
import app.api.LoginState;
import app.api.RequestType;
import app.sample.GeoPoint;
import app.leak.model.Leak;
import app.leak.model.Pipe;
import app.leak.model.Sensor;
import app.leak.model.SopPoint;
import app.telemetry.DeviceInfo;
import app.telemetry.Envelope;
import app.telemetry.ScheduleStatus;
import app.telemetry.SignalReading;
import app.api.telemetry.records.BitG5Record;
import app.api.telemetry.records.Record;
import app.options.OptionItem;
import app.options.OptionsManager;

import com.prilavan.LeakPositionFragment;
import com.prilavan.R;
import com.prilavan.TaskListDialogFragment;
import com.prilavan.assembly.AssemblyFragment;
import com.prilavan.bluetooth.BluetoothManager;
import com.prilavan.bluetooth.Frame;
import com.prilavan.bluetooth.IpAddressPayload;
import com.prilavan.bluetooth.RegistrationResponse;
import com.prilavan.details.BitAndStatusDialog;
import com.prilavan.details.AddAlertDialog;
import com.prilavan.details.BitDataDialog;
import com.prilavan.details.ImageUploadFragment;
import com.prilavan.details.InstallBleFragment;
import com.prilavan.details.SensorDetailsFragment;
import com.prilavan.measure.DistanceMeasurementFragment;
import com.prilavan.measure.MeasureSession;
import com.prilavan.globals.enums.NotificationMessage;
import com.prilavan.globals.enums.RequestMessage;
import com.prilavan.layers.LayersManagerFragment;
import com.prilavan.login.LoginFragment;
import com.prilavan.login.LoginPresenter;
import com.prilavan.login.LoginView;
import com.prilavan.map.MapFragment;
import com.prilavan.map.MapPresenter;
import com.prilavan.map.MapPresenterImpl;
import com.prilavan.map.MapView;
import com.prilavan.map.SearchFragment;
import com.prilavan.map.overlay.MapItem;
import com.prilavan.map.overlay.MapProvider;
import com.prilavan.map.overlay.MapType;
import com.prilavan.leak.LeakType;
import com.prilavan.leak.infowindow.LeakInfoMarker;
import com.prilavan.leak.infowindow.SensorItem;
import com.prilavan.leak.infowindow.SopMarker;
import com.prilavan.settings.AdvancedSettingsFragment;
import com.prilavan.editsop.EditSopFragment;
import com.prilavan.editsop.EditSopPresenter;
import com.garmelix.terminalio.TIOManager;
import com.garmelix.terminalio.TIOManagerCallback;
import com.garmelix.terminalio.TIOPeripheral;
import com.rentatro.NetworkMonitor.NetworkState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements Countable so the tick can call count() here, MainScreenController for the calls
 * coming from the worker and fragments, and LeakPositionListener so the leak position fragment can
 * report a placed pin through onPinChanged.
 */
public class MainActivity extends FragmentActivity implements Countable, MainScreenController, LeakPositionFragment.LeakPositionListener {

	/**
	 * Static, so one lock is shared by every instance of this activity. Only the writes to
	 * timerRunning in startTimer and stopTimer take it.
	 */
	private static final Object stateLock = new Object();
	private LoginView loginFragment;
	private MapView mainFragment;
	private SearchFragment searchFragment;
	/**
	 * The overlay that receives selectName messages and handleBack calls. It is normally the top
	 * of fragmentStack, but updateLoginVisibility sets it to loginFragment while signed out
	 * without pushing that fragment on the stack.
	 */
	private PlaybackControl currentFragment;
	/**
	 * stopTimer only clears this flag. The pending tick still runs once more, sees false, and ends
	 * the chain instead of reposting itself.
	 */
	private boolean timerRunning = false;
	private Handler timerHandler;
	/**
	 * initFragments puts mainFragment at index 0. The search, measurement and edit-SOP overlays
	 * are appended when opened and removed when closed. For example, opening search and then
	 * measurement gives [main, search, measurement]; closing measurement makes search current
	 * again.
	 */
	private ArrayList<PlaybackControl> fragmentStack = new ArrayList<PlaybackControl>();


	/**
	 * Each tick does its work only when the worker exists and reports isRunning(). This activity's
	 * count() runs first, so the login/map switch for this tick is done before the fragments
	 * update. Login and map are counted only while visible; the overlays and dialogs are counted
	 * while added.
	 */
	private Runnable updateRunnable = new Runnable() {

		@Override
		public void run() {

			// The count calls and the rescheduling sit in separate try blocks, so an exception
			// from any count() is logged and the tick is still reposted.
			try {

				ProjectHost appWorker = AppGlobals.getInstance().getLogger();
				if (appWorker != null) {
					if (appWorker.isRunning()) {
						count();
						if (loginFragment != null && ((Fragment) loginFragment).isVisible()) {
							loginFragment.count();
						}
						if (mainFragment != null && ((Fragment) mainFragment).isVisible()) {
							mainFragment.count();
						}
						if (editSopFragment != null && editSopFragment.isAdded()) {
							editSopFragment.count();
						}
						if (measurementFragment != null && measurementFragment.isAdded()) {
							measurementFragment.count();
						}
						if (searchFragment != null && searchFragment.isAdded()) {
							searchFragment.count();
						}
						if (assemblyFragment != null && assemblyFragment.isAdded()) {
							assemblyFragment.count();
						}
						if (bleFragment != null && bleFragment.isAdded()) {
							bleFragment.count();
						}
					}
				}
			}
			catch(Throwable e) {
				AppGlobals.logError(e);
			}

			try {
				// About ten ticks a second while running. Once the flag is false the chain stops
				// here, and clearTimerHandler drops the handler so startTimer builds a fresh one.
				if (timerRunning) {
					timerHandler.postDelayed(updateRunnable, 100);
				}
				else {
					clearTimerHandler();
				}
			}
			catch(Throwable e) {
				AppGlobals.logError(e);
			}
		}
	};

	// BLUETOOTH DATA
	private boolean scanning = false;
	/**
	 * Runs 8 s after startScan, or at once through stopScan. It clears the scanning flag that
	 * isScanning() reports and passes scanner.getPeripherals() to the details dialog if that dialog is attached.
	 */
	private Runnable scanTimeoutTask = new Runnable() {

		@Override
		public void run() {

			try {

				scanner.stopScan();
				scanning = false;
				if (itemDetailsDialog != null && itemDetailsDialog.isAdded()) {
					// The details dialog gets the whole peripheral list collected during the scan
					// in one call. bleFragment gets each device as it is found, through
					// scanCallback.
					itemDetailsDialog.onDeviceFound(scanner.getPeripherals());
				}

			} catch (Exception ex) {
				AppGlobals.logError(ex);
			}
		}
	};
	/**
	 * Created while the activity is constructed, so it is bound to the main thread's Looper.
	 * scanTimeoutTask therefore runs on the UI thread.
	 */
	private Handler mainHandler = new Handler();
	/**
	 * Receives scan results from the scanner. Each found peripheral is marked with
	 * setShallBeSaved(false) before savePeripherals() is called. runOnUiThread hands the device to
	 * bleFragment on the UI thread, running at once if already there.
	 */
	private TIOManagerCallback scanCallback = new TIOManagerCallback() {

		@Override
		public void onPeripheralFound(final TIOPeripheral device) {

			device.setShallBeSaved(false);
			scanner.savePeripherals();
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if (bleFragment != null && bleFragment.isAdded()) {
						bleFragment.addDevice(device);
					}
				}
			});

			Log.d("AQINST", "Find device: " + device);
		}

		@Override
		public void onPeripheralUpdate(TIOPeripheral device) {

			Log.d("AQINST", "onPeripheralUpdate: " + device);
		}
	};

	// FRAGMENTS
	private AdvancedSettingsFragment advancedSettingsFragment;
	private EditSopFragment editSopFragment;
	private DistanceMeasurementFragment measurementFragment;
	private LeakPositionFragment leakPositionFragment;
	private InstallBleFragment bleFragment;
	private AssemblyFragment assemblyFragment;
	private SensorDetailsFragment itemDetailsDialog;
	private BitAndStatusDialog bitAndStatusDialog;
	private AddAlertDialog addAlertDialog;
	private ImageUploadFragment imageUploadFragment;

	// BLUETOOTH CONNECTION
	BluetoothManager bluetoothConnection;
	private LayersManagerFragment layersManagerFragment;
	/**
	 * One shared TIOManager instance, set in initBluetooth. It does discovery only; connections go
	 * through bluetoothConnection.
	 */
	private TIOManager scanner;
	/**
	 * Installed in initBluetooth, attached again in onResume when a connection exists, and
	 * detached in onDestroy. It converts connection events into dialogs and sends the first
	 * command after a connect.
	 */
	private BluetoothManager.Listener connectionListener = new BluetoothManager.Listener() {

		@Override
		public void onFrame(Frame frame) {

			// The cast depends on the command: frames with command -32766 carry a
			// RegistrationResponse, and frames with 0x0D carry an IpAddressPayload. Any other
			// command is ignored.
			switch (frame.command) {

				case -32766:

					showRegistrationResult((RegistrationResponse) frame.payload);
					break;
				case 0x0D:

					showDevice((IpAddressPayload) frame.payload);
					break;

				default:

					break;
			}
		}

		@Override
		public void onDisconnected(String message) {

			Log.d("AQINST", "onDisconnected" + message);
			if (activeDialog != null && activeDialog.isShowing()) {
				activeDialog.dismiss();
			}
			// Kept in a field and read later inside the posted task. If a second disconnect or
			// failure arrives before the task runs, the later text is the one shown.
			lastErrorMessage = message;
			Runnable task = new Runnable() {

				@Override
				public void run() {
					// An empty message shows no dialog, so a disconnect reported with "" passes
					// silently.
					if (lastErrorMessage.length() > 0) {
						showErrorMessage("Disconnected with error message: " + lastErrorMessage);
					}
				}
			};
			runOnUiThread(task);
		}

		@Override
		public void onConnectFailed(String message) {

			Log.d("AQINST", "onConnectFailed " + message);
			if (activeDialog != null && activeDialog.isShowing()) {
				activeDialog.dismiss();
			}
			// Same order as onDisconnected: the dialog is dismissed, the message is stored, and
			// the error is shown on the UI thread only if the message is non-empty.
			lastErrorMessage = message;
			Runnable task = new Runnable() {

				@Override
				public void run() {
					if (lastErrorMessage.length() > 0) {
						showErrorMessage("Failed to connect with error message: " + lastErrorMessage);
					}
				}
			};
			runOnUiThread(task);
		}

		@Override
		public void onError(final String message) {

			showMessageDialog(message);
		}

		@Override
		public void onConnected() {

			Log.d("AQINST", "onConnected");
			try {

				if (activeDialog != null && activeDialog.isShowing()) {
					activeDialog.dismiss();
				}
				if (bluetoothConnection.device.getAdvertisement() != null) {
					Log.d("AQINST", bluetoothConnection.device.getAdvertisement().toString());
				}

				if (bluetoothConnection.device.getAdvertisement() != null) {
					Log.d("AQINST", bluetoothConnection.device.getAdvertisement().toString());
				}

				// Right after connecting, command 0xc is queued and sent. A failure here shows the
				// exception text as a short toast instead of going to the log.
				bluetoothConnection.queueCommand((short) 0xc);
				bluetoothConnection.sendQueued();

			} catch (Exception ex) {
				Toast.makeText(MainActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Written by onDisconnected and onConnectFailed, and read by the tasks they post to the UI
	 * thread.
	 */
	private String lastErrorMessage;
	/**
	 * Dismissed when the connection succeeds, fails or drops, if it is showing at that moment.
	 */
	private AlertDialog activeDialog;

	/**
	 * Request code 1 is the coarse-location request made by startScan. When the first permission
	 * is granted and GPS is on, the scan starts. When GPS is off, isGpsEnabled has already opened
	 * the location settings screen, and no scan starts from here.
	 */
	private void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {

		try {
			if (requestCode == 1) {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (!isGpsEnabled()) {
						Log.d("AQINST", "GPS disabled on this device");
					}
					else {
						startScan();
					}
				}
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	private void showDevice(final IpAddressPayload payload) {

		Log.d("AQINST", "Device: " + payload);
	}

	/**
	 * Shows the registration response as text. Pressing OK clears pending commands, then queues
	 * and sends command 0x109 as the follow-up.
	 */
	private void showRegistrationResult(final RegistrationResponse response) {

		try {
			AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
			dialog.setMessage(response.toString());
			dialog.setButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					try {

						bluetoothConnection.clearPending();
						bluetoothConnection.queueCommand((short) 0x109);
						bluetoothConnection.sendQueued();

					}
					catch(Exception e) {

					}
				}
			});

			dialog.show();
		}
		catch(Exception e) {

			AppGlobals.logError(e);
		}
	}

	/**
	 * The value count() returns when the details dialog is not attached.
	 */
	private int defaultResultCode() {

		return 0;
	}

	private void unregisterConnectionListener() {

		try {

			// The listener goes even when no connection was ever made, so the manager keeps no
			// reference to this activity.
			if (bluetoothConnection != null) {

				bluetoothConnection.setListener(null);
			}
			bluetoothConnection.disconnect();
		}
		catch(Throwable e) {

			AppGlobals.logError(e);
		}
	}

	/**
	 * The listener is attached here only when a connection object exists. Otherwise the listener
	 * set by initBluetooth stays as it is.
	 */
	private void registerConnectionListener() {

		try {

			if (bluetoothConnection != null && bluetoothConnection.connection != null) {
				bluetoothConnection.setListener(connectionListener);
			}
		}
		catch(Throwable e) {

			AppGlobals.logError(e);
		}
	}

	private void refreshWorker() {

		try {
			if (getMapPresenter() != null) {

				// VERIFY WORKER READY
				AppGlobals.getInstance().getLogger();
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	private void updateLoginVisibility() {

		ProjectHost aqsWorker = AppGlobals.getInstance().getLogger();
		try {
			LoginState tracker = aqsWorker.getLoginState();
			// Called on every tick, so each branch must be a no-op once its layout is in place.
			// The guards on currentFragment and isVisible() keep the transaction from repeating
			// every 100 ms. TEMP_INITIALIZE leaves both fragments as they are.
			switch (tracker) {

				case TEMP_INITIALIZE:
					break;
				case IN: {
					// This branch runs only while the login fragment is current. Example: the user
					// signs in, the map is shown, login is hidden, and currentFragment goes back
					// to the top of fragmentStack. On the next tick currentFragment is no longer
					// loginFragment, so nothing happens.
					if (currentFragment == loginFragment) {
						FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
						transaction.show((Fragment) mainFragment);
						transaction.hide((Fragment) loginFragment);
						transaction.commit();
						currentFragment = fragmentStack.get(fragmentStack.size() - 1);
						AppGlobals.log("^^^^^^^^^^^^^^^ 222 HIDE LOGIN ON TIMER ^^^^^^^^^^^^^^^");
					}

					break;
				}

				default: {
					// Any state other than IN and TEMP_INITIALIZE brings login back over the map.
					// The isVisible() guard makes later ticks skip the transaction.
					if (loginFragment != null && !((Fragment) loginFragment).isVisible()) {
						FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
						transaction.show((Fragment) loginFragment);
						transaction.hide((Fragment) mainFragment);
						transaction.commit();
						currentFragment = loginFragment;
						AppGlobals.log("^^^^^^^^^^^^^^^ 111 SHOW LOGIN ON TIMER ^^^^^^^^^^^^^^^");
					}

					break;
				}
			}
		}
		catch(Throwable e) {

			AppGlobals.logError(e);
		}
	}

	/**
	 * Does a linear search of the map's SOP layer. It compares the sensor's m_cSOP.m_nID with each
	 * SopMarker's data id and returns the first match. It returns null when nothing matches or on
	 * an error.
	 */
	private SopMarker findSopForSensor(SensorItem m_cSelectedSop) {

		SopMarker cRc = null;
		try {

			int nSopID = m_cSelectedSop.getModel().m_cSOP.m_nID;
			for (MapItem session : mainFragment.getItems(LeakType.SOP)) {
				if (session instanceof SopMarker) {
					SopMarker cItem = (SopMarker) session;
					if (cItem.getData().m_nID == nSopID) {
						return cItem;
					}
				}
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
		return cRc;
	}

	/**
	 * The reverse of findSopForSensor. It scans the sensor layer and returns the first SensorItem
	 * whose SOP id equals the marker's id, or null.
	 */
	private SensorItem findSensorForSop(SopMarker m_cSelectedSop) {
		SensorItem cRc = null;
		try {

			int nSopID = m_cSelectedSop.getData().m_nID;
			for (MapItem session : mainFragment.getItems(LeakType.SENSOR)) {
				if (session instanceof SensorItem) {
					SensorItem cItem = (SensorItem) session;
					if (cItem.getModel().m_cSOP.m_nID == nSopID) {
						return cItem;
					}
				}
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
		return cRc;
	}

	/**
	 * Closes any open edit-SOP or measurement overlay first, so the details dialog is the only
	 * detail view. Either argument may be null when no matching marker was found on the map.
	 */
	private void showItemDetails(SopPoint sop, Sensor sensor) {

		try {

			// TURN OFF SENSOR DETAILS
			if (editSopFragment != null && editSopFragment.isPlaying()) {
				closeEditSop(false);
			}

			// TURN OFF DISTANCE FRAGMENT
			if (measurementFragment != null && measurementFragment.isPlaying()) {
				closeMeasurement();
			}

			// Replaces whatever details dialog is open. Only one SensorDetailsFragment instance is
			// kept at a time, and the worker's selection is reset first.
			if (editSopFragment == null || !editSopFragment.isPlaying() || measurementFragment == null || !measurementFragment.isPlaying()) {
				ProjectHost appWorker = AppGlobals.getInstance().getLogger();
				appWorker.resetSelection();
				if (itemDetailsDialog != null) {
					if (itemDetailsDialog.isAdded()) {
						itemDetailsDialog.dismiss();
					}
					itemDetailsDialog = null;
				}

				// TAKE OVER THE DEVICE SELECTED IN THE BLE FRAGMENT
				TIOPeripheral device;
				// When the BLE scanner fragment is open, the device selected in it goes into the
				// new details dialog, and the scanner fragment is removed in the same step.
				if (bleFragment != null && bleFragment.isAdded()) {
					device = bleFragment.getSelectedDevice();
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.remove(bleFragment);
					transaction.commit();
				}
				else {
					device = null;
				}

				// The project info comes from the worker when the dialog is created. Sensors
				// updated later reach the dialog through setSensors.
				itemDetailsDialog = SensorDetailsFragment.newInstance(sop, sensor, appWorker.getProjectInfo(), device);
				itemDetailsDialog.show(getSupportFragmentManager(), null);
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	/**
	 * Called once from onCreate, after initFragments. Request code 1 here belongs to
	 * onActivityResult; the permission request in startScan reuses the number 1 but returns
	 * through onRequestPermissionsResult instead.
	 */
	private void initBluetooth() {
		bluetoothConnection = BluetoothManager.getInstance();
		bluetoothConnection.setListener(connectionListener);
		scanner = TIOManager.getInstance();
		TIOManager.enableTrace(true);
		// When scanner.isBluetoothEnabled() is false the user is asked to enable Bluetooth. The answer comes back
		// through onActivityResult with code 1.
		if (!scanner.isBluetoothEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, 1);
		}

		// Starts the peripheral list empty, so no results from earlier runs remain.
		scanner.removeAllPeripherals();
	}

	/**
	 * On API levels above LOLLIPOP a scan needs coarse location permission and GPS turned on.
	 * Without permission, it asks and returns, and handlePermissionResult starts the scan once
	 * access is granted.
	 */
	private void startScan() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
				return;
			}
			if (!isGpsEnabled()) {
				Log.d("AQINST", "GPS disabled on this device");
				return;
			}
		}

		Log.d("AQINST", "startTimedScan");
		// The timeout is queued before scanning begins, so isScanning() always returns to false within
		// 8000 ms.
		mainHandler.postDelayed(scanTimeoutTask, 8000L);
		// The list is cleared before scanning. Example: a call at time t gets peripherals found
		// between t and t+8000 ms, and scanTimeoutTask then hands them to the details dialog.
		scanner.removeAllPeripherals();
		scanner.startScan(scanCallback);
		scanning = true;
	}

	@Override
	public void stopScan() {
		try {
			mainHandler.removeCallbacks(scanTimeoutTask);
			mainHandler.postDelayed(scanTimeoutTask, 0);
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	@Override
	public boolean isScanning() {

		return scanning;
	}

	/**
	 * With no session selected, the current overlay shows a hint instead. Otherwise it closes
	 * measurement and any existing leak-position fragment, then adds a new one over the map with
	 * this activity as its listener. The pin placed in it comes back through onPinChanged.
	 */
	@Override
	public void showLeakPosition() {
		try {
			ProjectHost appWorker = AppGlobals.getInstance().getLogger();
			Envelope session = appWorker.getSession();
			if (session == null) {
				String message = getString(R.string.select_project_first);
				currentFragment.selectName(message, true, true);
			}
			else {
				if (measurementFragment != null && measurementFragment.isPlaying()) {
					closeMeasurement();
				}

				// TURN OFF LEAK POSITION FRAGMENT
				if (leakPositionFragment != null && leakPositionFragment.isAdded()) {
					closeLeakPosition();
				}

				// LOAD MAP WITH LEAK POSITION
				if (getMapPresenter() != null) {
					// CREATE LEAK POSITION FRAGMENT
					leakPositionFragment = LeakPositionFragment.newInstance(getMapPresenter().getMapProvider(), null, this);
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					// The leak position fragment is not pushed on fragmentStack. onBackPressed
					// checks it directly and closes it before asking the current fragment.
					transaction.add(R.id.map, leakPositionFragment);
					transaction.commit();
				}
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	@Override
	public void startBleScan() {
		try {
			startScan();
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	/**
	 * The open MeasureSession is submitted before the fragment goes. The finally block always
	 * removes the fragment, takes it off the stack and makes the new top current. Example: [main,
	 * measurement] becomes [main], with main current.
	 */
	@Override
	public void closeMeasurement() {

		try {

			if (measurementFragment != null) {
				currentFragment = fragmentStack.get(fragmentStack.size() - 1);
				MeasureSession cSession = (MeasureSession) measurementFragment.getCurrentItem();
				if (cSession != null) {
					cSession.submit();
				}
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
		finally {
			try {

				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.remove(measurementFragment);
				transaction.commit();
				fragmentStack.remove(measurementFragment);
				currentFragment = fragmentStack.get(fragmentStack.size() - 1);
				measurementFragment = null;

			}
			catch(Throwable sErr) {
				AppGlobals.logError(sErr);
			}
		}
	}

	/**
	 * Removes the position marker from the map before removing the fragment. It does nothing when
	 * the fragment is not added.
	 */
	@Override
	public void closeLeakPosition() {
		try {

			if (leakPositionFragment != null && leakPositionFragment.isAdded()) {
				leakPositionFragment.removePositionMarker();
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.remove(leakPositionFragment);
				transaction.commit();
				leakPositionFragment = null;
			}
		}
		catch(Throwable e) {

			AppGlobals.logError(e);
		}
	}

	/**
	 * Commits only when a scanner fragment exists, and clears the field so showItemDetails and
	 * scanCallback no longer reach it.
	 */
	@Override
	public void closeBleScanner() {
		try {

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if (bleFragment != null) {
				transaction.remove(bleFragment);
				transaction.commit();
				bleFragment = null;
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	/**
	 * Both fragments go into R.id.map with the tags LOGIN and MAIN, and login starts hidden. The
	 * first timer tick shows login if the worker is not signed in. Returns 0, or 0x27 if setup
	 * throws.
	 */
	public int initFragments() {

		int nRc = 0;
		try {

			loginFragment = new LoginFragment();
			mainFragment = new MapFragment();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.map, (Fragment) loginFragment, "LOGIN");
			transaction.add(R.id.map, (Fragment) mainFragment, "MAIN");
			transaction.hide((Fragment) loginFragment);
			transaction.commit();

			fragmentStack.add(mainFragment);
			currentFragment = mainFragment;
		}
		catch(Throwable e) {
			nRc = 0x27;
		}

		return nRc;
	}

	/**
	 * Restores the remembered project selection once the project list is loaded.
	 */
	private void restoreSelectedProject() {

		try {

			if (((Fragment) mainFragment).isVisible() == true) {
				ProjectHost appWorker = AppGlobals.getInstance().getLogger();
				List<Envelope> list = mainFragment.getProjects();
				// When the map has no project list yet, the worker's sessions are copied into it.
				// An empty worker list leaves the map as it is.
				if (list == null || list.isEmpty()) {
					list = appWorker.getSessions();
					if (list != null && list.isEmpty() == false) {
						mainFragment.setProjects(list);
					}
				}
				// The remembered selection is applied only while no session is chosen. The
				// remembered key comes from getLastProjectId(), and the first session whose key equals
				// it wins.
				if (list != null && list.isEmpty() == false) {
					if (appWorker.getSession() == null) {
						String key = appWorker.getLastProjectId();
						if (key != null && key.isEmpty() == false) {
							for (Envelope session : list) {
								if (key.equals(session.key)) {
									appWorker.selectProject(session);
									break;
								}
							}
						}
					}
				}

			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	@Override
	public void clearProjects() {
		try {

			// Passing null empties the map fragment's project list, so the next
			// restoreSelectedProject reloads it from the worker.
			mainFragment.setProjects(null);
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	/**
	 * Casts the map fragment's current item. Most callers check the result for null before using
	 * it.
	 */
	@Override
	public MapPresenter getMapPresenter() {

		return (MapPresenter) mainFragment.getCurrentItem();
	}

	@Override
	public boolean isMeasuring() {

		boolean bRc = false;
		try {
			if (measurementFragment != null && measurementFragment.isPlaying()) {
				bRc = true;
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}

		return bRc;
	}

	@Override
	public int getZoomLevel() {

		return 0;
	}

	/**
	 * The sensor's SOP is looked up on the map and may be null when no marker matches. Always
	 * returns 0.
	 */
	@Override
	public int showSensorDetails(SensorItem m_cSelectedSensor) {

		int nRc = 0;
		try {

			SopMarker cSop = findSopForSensor(m_cSelectedSensor);
			showItemDetails(cSop != null ? cSop.getData() : null, m_cSelectedSensor.getModel());
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}

		return nRc;
	}

	/**
	 * Passes the network state to the map presenter when there is one. Returns 0x27 only when that
	 * call throws.
	 */
	@Override
	public int updateNetworkState(NetworkState networkState) {

		int nRc = 0;
		try {

			MapPresenter cPages = getMapPresenter();
			if (cPages != null) {
				cPages.updateNetworkState(networkState);
			}

		}
		catch(Throwable e) {
			AppGlobals.logError(e);
			nRc = 0x27;
		}

		return nRc;
	}

	/**
	 * Returns whatever code the login presenter's handleError gives, or 0x27 when the call throws.
	 */
	@Override
	public int showLoginError(String message) {

		int nRc = 0;
		try {

			nRc = ((LoginPresenter) loginFragment.getCurrentItem()).handleError(message);

		}
		catch(Throwable e) {
			AppGlobals.logError(e);
			nRc = 0x27;
		}

		return nRc;
	}

	/**
	 * Same as calculatePosition with no presets or options. Returns null if the presenter is
	 * missing or the calculation throws.
	 */
	@Override
	public MapItem applyLeakPosition(MapItem item, LeakType type, Point point) {
		MapItem cRc = null;
		try {
			cRc = getMapPresenter().calculatePosition(item, type, point, null, null);
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}

		return cRc;
	}

	/**
	 * Returns NORMAL until a map presenter exists.
	 */
	@Override
	public MapType getCurrentPage() {

		MapType cRc = MapType.NORMAL;
		try {

			MapPresenter cPages = getMapPresenter();
			if (cPages != null) {
				cRc = cPages.getDisplayMode();
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}

		return cRc;
	}

	/**
	 * Hides only the dialog window; the fragment stays added. onPinChanged uses this to bring the
	 * add-alert dialog back with getDialog().show().
	 */
	@Override
	public void hideDialog(DialogFragment dialog) {
		if (dialog != null) {
			try {
				dialog.getDialog().hide();
			}
			catch(Throwable e) {
				AppGlobals.logError(e);
			}
		}
	}

	@Override
	public void showSession(Envelope session) {
		try {

			getMapPresenter().showProjectName(session);
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	/**
	 * Centres the map on the found sensor. If the sensor's project differs from the selected one,
	 * or none is selected, the user is asked whether to switch. Yes calls selectProject. A null
	 * session gives no prompt.
	 */
	@Override
	public void showFoundSensor(GeoPoint selection, final Envelope session) {
		try {

			final ProjectHost appWorker = AppGlobals.getInstance().getLogger();
			MapPresenter cPages = getMapPresenter();
			if (cPages != null) {
				cPages.showItem(selection);
			}
			if (session != null) {
				if (appWorker.getSession() == null || !session.key.equals(appWorker.getSession().key)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Sensor in " + session.value)
					.setMessage("Change to this projects?")
					.setNegativeButton(R.string.selection_no, null)
					.setPositiveButton(R.string.selection_yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								appWorker.selectProject(session);
							}
							catch(Throwable e) {
								AppGlobals.logError(e);
							}
						}
					})
					.show();
				}
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	/**
	 * Works as a toggle. The same type while search is visible closes it, a different type reuses
	 * the open fragment, and otherwise a new search fragment is added and pushed on fragmentStack
	 * as current.
	 */
	@Override
	public void setSearchType(SearchFragment.SearchType searchType) {

		try {

			if (searchFragment != null && searchFragment.isVisible()) {
				if (searchFragment.getSearchType() == searchType) {
					closeSearch();
				}
				else {
					searchFragment.setSearchType(searchType);
				}
			}
			else {

				searchFragment = SearchFragment.newInstance(searchType);
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(R.id.map, searchFragment);
				transaction.commit();
				fragmentStack.add(searchFragment);
				currentFragment = fragmentStack.get(fragmentStack.size() - 1);
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	/**
	 * A second call closes the measurement. Opening it first closes edit-SOP and any visible
	 * leak-position fragment, then pushes the new fragment as current.
	 */
	@Override
	public void toggleMeasurement(MapProvider settings) {

		try {

			if (measurementFragment != null && measurementFragment.isPlaying()) {
				closeMeasurement();
			}
			else {

				// TURN OFF SENSOR DETAILS
				if (editSopFragment != null && editSopFragment.isPlaying()) {
					closeEditSop(false);
				}

				// TURN OFF LEAK POSITION FRAGMENT
				if (leakPositionFragment != null && leakPositionFragment.isVisible()) {
					closeLeakPosition();
				}

				// CREATE DISTANCE FRAGMENT
				measurementFragment = DistanceMeasurementFragment.newInstance(settings);
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(R.id.map, measurementFragment);
				transaction.commit();
				fragmentStack.add(measurementFragment);
				currentFragment = fragmentStack.get(fragmentStack.size() - 1);
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	@Override
	public void removeItem(MapItem site) {
		try {

			MapPresenter cPages = getMapPresenter();
			if (cPages != null) {
				cPages.removeItem(site);
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	@Override
	public void setMapType(MapType displayMode) {
		try {

			MapPresenter cPages = getMapPresenter();
			if (cPages != null) {
				cPages.setDisplayMode(displayMode);
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	/**
	 * Replaces any existing add-alert dialog. marker may be null, as it is when onPinChanged
	 * creates the dialog from a pin. The leak position fragment is closed once the dialog is up.
	 */
	@Override
	public void showAddAlert(LeakInfoMarker marker, GeoPoint position) {
		try {

			ProjectHost appWorker = AppGlobals.getInstance().getLogger();
			if (addAlertDialog != null) {
				addAlertDialog.dismiss();
				addAlertDialog = null;
			}

			addAlertDialog = AddAlertDialog.newInstance(marker, position, appWorker.getAppOptions());
			addAlertDialog.show(getSupportFragmentManager(), null);

			// TURN OFF LEAK POSITION FRAGMENT
			if (leakPositionFragment != null && leakPositionFragment.isVisible()) {
				closeLeakPosition();
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	@Override
	public void removeMarker(SopMarker marker) {
		try {

			// Takes the edit-SOP marker off the map.
			MapPresenter cPages = getMapPresenter();
			if (cPages != null) {
				cPages.removeItem(marker);
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	@Override
	public void updateMarker(SopMarker marker) {
		try {

			MapPresenter cPages = getMapPresenter();
			if (cPages != null) {
				cPages.updateMarker(marker);
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	/**
	 * Connects by the peripheral's address only. The result arrives later through
	 * connectionListener's onConnected or onConnectFailed.
	 */
	@Override
	public void attachTerminal(TIOPeripheral device) {

		try {
			bluetoothConnection.connect(device.getAddress());
		}
		catch(Throwable e) {

			AppGlobals.logError(e);
		}
	}

	@Override
	public void postTask(Runnable aTask) {
		// Lets non-UI code run work on the UI thread. runOnUiThread runs the task at once when
		// called from the UI thread.
		runOnUiThread(aTask);
	}

	/**
	 * Each call dismisses the previous upload dialog and opens a new one. Previews and results
	 * reach it through showImagePreview and setUploadResult.
	 */
	@Override
	public void showImageUpload(String itemType, int itemId) {
		try {

			AppGlobals.getInstance().getLogger();
			if (imageUploadFragment != null) {
				imageUploadFragment.dismiss();
				imageUploadFragment = null;
			}

			imageUploadFragment = ImageUploadFragment.newInstance(itemId, itemType);
			imageUploadFragment.show(getSupportFragmentManager(), null);
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	/**
	 * A null reading gives a "no data" toast. A reading that arrives while the BIT dialog is not
	 * attached is dropped.
	 */
	@Override
	public void showStatusReading(String setting, SignalReading reading) {

		try {

			if (reading == null) {
				Toast.makeText(this, R.string.no_data, Toast.LENGTH_LONG).show();
			}
			else {
				if (bitAndStatusDialog != null && bitAndStatusDialog.isAdded()) {
					bitAndStatusDialog.addStatusMessage(setting, reading);
				}
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	/**
	 * Same rule as showStatusReading: null gives a toast, and otherwise the status goes only to an
	 * attached BIT dialog.
	 */
	@Override
	public void showSchedulerConfig(String setting, ScheduleStatus status) {

		try {

			if (status == null) {
				Toast.makeText(this, R.string.no_data, Toast.LENGTH_LONG).show();
			}
			else {
				if (bitAndStatusDialog != null && bitAndStatusDialog.isAdded()) {
					bitAndStatusDialog.addSchedulerStatus(setting, status);
				}
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	/**
	 * The same BIT records go to both the BIT dialog and the assembly fragment, to each one that
	 * is attached.
	 */
	@Override
	public void showBitResults(String setting, List<Record> sample) {

		try {

			if (bitAndStatusDialog != null && bitAndStatusDialog.isAdded()) {
				bitAndStatusDialog.addResults(setting, sample);
			}
			if (assemblyFragment != null && assemblyFragment.isAdded()) {
				assemblyFragment.showResults(setting, sample);
			}

		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	@Override
	public void setSops(List<SopPoint> config) {

		try {
			MapPresenter cPages = getMapPresenter();
			if (cPages != null) {
				cPages.showSops(config);
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	/**
	 * Builds a message from the result code. SUCCESS uses the request type's success text, or a
	 * generic one when type is null. BUSY_DEVICE asks for confirmation instead. Any other code
	 * uses its NotificationMessage text. A null code does nothing.
	 */
	@Override
	public void showRequestResult(boolean m_bWarning, boolean m_bNotification, ResultCode code, RequestType type, String raw) {

		if (code != null) {

			try {

				final ProjectHost appWorker = AppGlobals.getInstance().getLogger();

				String sMsg = null;
				boolean bResult = true;
				NotificationMessage nMessage = NotificationMessage.getNotificationMessage(code);
				switch(code) {

					case SUCCESS:
						if (type != null) {
							int unSuccess = RequestMessage.getRequestMessage(type).getSuccessMessageResId();
							sMsg = getString(unSuccess);
						}
						else {
							sMsg = getString(R.string.success);
						}
						bResult = true;
						break;
					// BUSY_DEVICE expects raw to carry "projectID" and "sensorID". The project id
					// is looked up among the sessions to name the project in the title, with a
					// generic text when none matches. Confirming calls retryLastInstall with the
					// sensor id.
					case BUSY_DEVICE: {

						// ONLY WHEN WE NEED TO FORCE INSTALL
						JsonObject cItem = new JsonObject(raw);

						// Each session is matched by key against projectID. Example: projectID
						// "p7" matching a session with value "North" puts "North" into the title
						// text.
						List<? extends Envelope> m_cSessions = appWorker.getSessions();
						String apiKey = cItem.getString("projectID");
						final int m_nDeviceID = cItem.getInt("sensorID");

						String sDialogMessage = null;
						Iterator<? extends Envelope> cItems = m_cSessions.iterator();
						while (cItems.hasNext()) {
							final Envelope cItem2 = cItems.next();
							if (cItem2.key.equals(apiKey)) {
								sDialogMessage = getString(R.string.device_is_busy_in_project_details, cItem2.value);
								break;
							}
						}

						if (sDialogMessage == null) {
							sDialogMessage = getString(R.string.device_is_busy_in_project_no_details);
						}

						// Prepare Title
						sMsg = getString(R.string.device_is_busy_in_project, sDialogMessage);
						android.app.AlertDialog.Builder cDialog = new AlertDialog.Builder(this);
						cDialog.setTitle(sMsg);
						cDialog.setMessage(R.string.msg_force_install_alert_dialog);
						cDialog.setCancelable(false);
						cDialog.setNegativeButton(R.string.selection_no, null);
						cDialog.setPositiveButton(R.string.selection_yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									appWorker.retryLastInstall(m_nDeviceID);
								}
								catch(Throwable e) {
									AppGlobals.logError(e);
								}
							}
						});
						cDialog.show();
						// False keeps the busy text out of the current fragment, since the
						// confirmation dialog already shows it.
						bResult = false;
						break;
					}

					default:
						int unSuccess = nMessage.getStringResId();
						sMsg = getString(unSuccess);
						bResult = true;
						break;
				}

				// With m_bNotification set, the text goes into an AlertDialog. With a request
				// type, the title is the error template filled with that request's message text
				// and the body is sMsg; without one, sMsg becomes the title.
				if (m_bNotification) {
					AlertDialog cDialog = new AlertDialog.Builder(this).create();
					if (type != null) {
						int title = RequestMessage.getRequestMessage(type).getMessageResId();
						int unTitle = R.string.error_title_template;
						cDialog.setTitle(getString(unTitle, getString(title)));
						cDialog.setMessage(sMsg);
					}
					else {
						cDialog.setTitle(sMsg);
					}

					cDialog.show();
				}
				else {
					// SEND MESSAGE TO SOP FRAGMENT
					if (sMsg.isEmpty() == false && bResult) {
						// The third argument is !m_bWarning, so warnings pass false.
						currentFragment.selectName(sMsg, true, !m_bWarning);
					}
				}

				// An open details dialog also gets the text as a long toast, whichever way it was
				// shown above.
				if (itemDetailsDialog != null && itemDetailsDialog.isAdded()) {
					Toast.makeText(this, sMsg, Toast.LENGTH_LONG).show();
				}
			}
			catch(Throwable e) {
				AppGlobals.logError(e);
			}
		}
	}

	@Override
	public void showImagePreview(byte[] byteArray, Uri imageUri) {

		try {

			if (imageUploadFragment != null && imageUploadFragment.isAdded()) {
				imageUploadFragment.showPreview(byteArray, imageUri);
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	/**
	 * Has a side effect: when GPS is off, it opens the location settings screen with request code
	 * 2 before returning false. That result comes back through onActivityResult, which does not
	 * restart the scan.
	 */
	public boolean isGpsEnabled() {
		if (((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return true;
		}
		startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 2);
		return false;
	}

	@Override
	public MapItem calculatePosition(MapItem item, LeakType type, Point point, OptionItem presets, OptionItem options) {
		MapItem cRc = null;
		try {
			MapPresenter cPages = getMapPresenter();
			if (cPages != null) {

				// presets and options go to the presenter unchanged. Null is returned when no
				// presenter exists or the call throws.
				cRc = cPages.calculatePosition(item, type, point, presets, options);
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}

		return cRc;
	}

	@Override
	public void requestBit(BitG5Record cSetting) {

		try {

			final ProjectHost cAppWorker = AppGlobals.getInstance().getLogger();
			// Forwards to the worker. The results come back through showBitResults.
			cAppWorker.requestBit(cSetting);
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	@Override
	public void editSop(SopPoint selection) {

		try {

			// INITIALIZE VARIABLES
			String sMessage = null;
			ProjectHost appWorker = AppGlobals.getInstance().getLogger();
			OptionsManager globalSettings = appWorker.getAppOptions();
			Envelope session = appWorker.getSession();

			// Both the SOP type and SOP status lists must be loaded. The loading check is done
			// first, so it wins over the missing-session hint.
			if (globalSettings.getSopTypes() == null || globalSettings.getSopTypes().isEmpty() || globalSettings.getSopStatuses() == null || globalSettings.getSopStatuses().isEmpty()) {
				sMessage = getString(R.string.loading_please_wait);
			}
			else if (session == null) {
				sMessage = getString(R.string.select_project_first);
			}

			if (sMessage != null) {
				currentFragment.selectName(sMessage, true, true);
				return;
			}

			if (measurementFragment != null && measurementFragment.isPlaying()) {
				closeMeasurement();
			}

			// TURN OFF LEAK POSITION FRAGMENT
			if (leakPositionFragment != null && leakPositionFragment.isVisible()) {
				closeLeakPosition();
			}

			// Opening edit SOP pushes it on the stack and makes it current; closeEditSop pops it.
			editSopFragment = EditSopFragment.newInstance(selection);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.map, editSopFragment);
			transaction.commit();
			fragmentStack.add(editSopFragment);
			currentFragment = fragmentStack.get(fragmentStack.size() - 1);

		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	@Override
	public void clearLayer(LeakType type) {

		try {

			mainFragment.clearLayer(type);
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	@Override
	public void detachTerminal(TIOPeripheral device) {

		try {

			// Disconnects the peripheral's own connection, not bluetoothConnection, then clears
			// the scanner's list.
			device.getConnection().disconnect();
			scanner.removeAllPeripherals();

		}
		catch(Throwable e) {

			AppGlobals.logError(e);
		}
	}

	@Override
	public void showBitData(String tabName, List<DeviceInfo> sample) {

		try {

			if (sample == null || sample.isEmpty()) {
				Toast.makeText(this, R.string.no_data, Toast.LENGTH_LONG).show();
			}
			else {
				// Only the first DeviceInfo in the list is shown.
				BitDataDialog.newInstance(sample.get(0)).show(getSupportFragmentManager(), null);
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	@Override
	public void setSensors(List<Sensor> list) {

		try {

			MapPresenter cPages = getMapPresenter();
			if (cPages != null) {
				cPages.showSensors(list);
			}

			// After the map update, the open details dialog gets the sensor whose SOP id matches
			// its SOP. If the new list has none, it gets null, which clears the sensor from the
			// dialog.
			if (itemDetailsDialog != null && itemDetailsDialog.isAdded()) {
				int sopId = itemDetailsDialog.getSop().m_nID;
				Sensor sensor = null;
				Iterator<Sensor> cItems = list.iterator();
				while (cItems.hasNext()) {
					Sensor sensor2 = cItems.next();
					if (sensor2.m_cSOP.m_nID == sopId) {
						sensor = sensor2;
						break;
					}
				}
				itemDetailsDialog.setSensor(sensor);
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	@Override
	public void closeEditSop(boolean loading) {

		try {

			// TURN OFF SENSOR DETAILS
			if (editSopFragment != null) {
				currentFragment = fragmentStack.get(fragmentStack.size() - 1);
				mainFragment.clearPipes();
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
		finally {
			try {

				if (editSopFragment != null) {
					editSopFragment.clearMarker();
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.remove(editSopFragment);
					transaction.commit();
					fragmentStack.remove(editSopFragment);
					currentFragment = fragmentStack.get(fragmentStack.size() - 1);
				}
			}
			catch(Throwable sErr) {
				AppGlobals.logError(sErr);
			}
		}

	}

	/**
	 * Called on every tick. The login/map layout is updated first, the remembered project is
	 * restored next, and then the worker is told whether login is visible, through
	 * setClientEnabled, so the flag matches this tick's layout. Returns the details dialog's
	 * refreshAll code, or 0 when no dialog is attached.
	 */
	@Override
	public int count() {

		int nRc = 0;
		try {
			ProjectHost appWorker = AppGlobals.getInstance().getLogger();
			if (appWorker != null) {
				// CHECK PROGRESS TRACKER
				updateLoginVisibility();

				// RESTORE PROJECT
				restoreSelectedProject();

				// NOTIFY APP WORKER & WORKER
				appWorker.setClientEnabled(loginFragment == null ? false : ((Fragment) loginFragment).isVisible());
				appWorker.isSignedOut();

				// REFRESH WORKER
				refreshWorker();

				// REFRESH CURRENT PLAYBACK
				if (((Fragment) mainFragment).isVisible()) {
					MapPresenterImpl cFilters = (MapPresenterImpl) mainFragment.getCurrentItem();

				}

				// SENSOR DETAILS
				nRc = defaultResultCode();
				if (itemDetailsDialog != null && itemDetailsDialog.isAdded()) {
					// A non-zero code is logged but does not stop the tick; updateRunnable ignores
					// the value.
					nRc = itemDetailsDialog.refreshAll();
					if (nRc != 0) {
						AppGlobals.log("m_cItemDetailsDialog.onTimer failed. nRc = " + nRc);
					}
				}

			}

		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}

		return nRc;
	}

	@Override
	public void setAlerts(List<Leak> list) {

		try {

			MapPresenter cPages = getMapPresenter();
			if (cPages != null) {
				cPages.showAlerts(list);
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	/**
	 * The SOP's sensor is looked up on the map and may be null when none matches. Always returns
	 * 0.
	 */
	@Override
	public int showSopDetails(SopMarker m_cSelectedSop) {

		int nRc = 0;
		try {

			SensorItem cSensor = findSensorForSop(m_cSelectedSop);
			showItemDetails(m_cSelectedSop.getData(), cSensor != null ? cSensor.getModel() : null);
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}

		return nRc;
	}

	/**
	 * A resolved address goes to every view that may have asked for one and is open: the edit-SOP
	 * presenter, the details dialog and the add-alert dialog.
	 */
	@Override
	public void showAddress(String label) {

		try {

			if (editSopFragment != null && editSopFragment.isPlaying()) {
				EditSopPresenter menu = (EditSopPresenter) editSopFragment.getCurrentItem();
				if (menu != null) {
					menu.setAddress(label);
				}
			}

			if (itemDetailsDialog != null && itemDetailsDialog.isAdded()) {
				itemDetailsDialog.setAddress(label);
			}

			if (addAlertDialog != null && addAlertDialog.isAdded()) {
				addAlertDialog.setAddress(label);
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	@Override
	public void setPipes(List<Pipe> list) {

		try {

			MapPresenter cPages = getMapPresenter();
			if (cPages != null) {
				cPages.showPipes(list);
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	/**
	 * Any previous scanner fragment is removed in the same transaction that adds the new one, so
	 * only one is attached.
	 */
	@Override
	public void showBleScanner() {

		try {

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if (bleFragment != null) {
				transaction.remove(bleFragment);
				bleFragment = null;
			}
			bleFragment = InstallBleFragment.newInstance();
			transaction.add(R.id.map, bleFragment);
			transaction.commit();
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// The result of the normal key dispatch is returned unchanged.
		boolean unRc = super.dispatchKeyEvent(event);
		try {

			ProjectHost appWorker = AppGlobals.getInstance().getLogger();
			if (appWorker != null) {

				event.getAction();
				event.getKeyCode();
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}

		return unRc;
	}

	@Override
	public void showToast(int resourceId) {

		try {

			Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	/**
	 * A null or empty list does not open a picker; it asks the worker to refreshAll.
	 */
	@Override
	public void showProjectPicker(List<Envelope> m_cSessions) {
		try {

			if (m_cSessions != null && m_cSessions.isEmpty() == false) {
				TaskListDialogFragment.newInstance(m_cSessions).show(getSupportFragmentManager(), null);
			}
			else {
				ProjectHost appWorker = AppGlobals.getInstance().getLogger();
				appWorker.refreshAll();
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	@Override
	public void navigateTo(GeoPoint o) {

		try {

			final String geoScheme = "geo";
			// Builds a geo URI with a query at the given point. Example: latitude 32.1 and
			// longitude 34.8 give "geo:0,0?q=32.1,34.8". If no app handles it, the exception is
			// logged.
			String s = geoScheme + ":0,0?" + "q=" + o.m_nLatitude + "," + o.m_nLongitude;

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(s));
			startActivity(intent);

		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	@Override
	public void setUploadResult(boolean success) {

		try {

			if (imageUploadFragment != null && imageUploadFragment.isAdded()) {
				imageUploadFragment.showUploadResult(success);
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	@Override
	public void showToast(String message) {

		try {

			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	@Override
	public boolean isConnecting() {
		// isConnecting() is true for every device state except 0 and 2. isDeviceConnected() is true
		// only for 2, so the two are never true together.
		if (bluetoothConnection != null && bluetoothConnection.device != null && bluetoothConnection.device.getConnectionState() != 0 && bluetoothConnection.device.getConnectionState() != 2) {
			return true;
		}
		return false;
	}

	/**
	 * Replaces any open assembly dialog. It cannot be cancelled by back or an outside touch, so it
	 * must close itself.
	 */
	@Override
	public void showAssembly(String deviceId) {

		try {
			if (assemblyFragment != null) {
				if (assemblyFragment.isAdded()) {
					assemblyFragment.dismiss();
				}
				assemblyFragment = null;
			}
			assemblyFragment = AssemblyFragment.newInstance(deviceId);
			assemblyFragment.setCancelable(false);
			assemblyFragment.show(getSupportFragmentManager(), null);
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	/**
	 * A new settings dialog is created on every call. Returns 0x27 if showing it throws.
	 */
	@Override
	public int showAdvancedSettings() {

		int nRc = 0;
		try {

			AppGlobals.getInstance().getLogger();
			advancedSettingsFragment = new AdvancedSettingsFragment();
			advancedSettingsFragment.show(getSupportFragmentManager(), null);

		}
		catch(Throwable e) {
			AppGlobals.logError(e);
			nRc = 0x27;
		}

		return nRc;
	}

	/**
	 * One instance is kept for the activity's life. It is dismissed first if already added, then
	 * shown again.
	 */
	@Override
	public void showLayersManager() {

		try {

			if (layersManagerFragment == null) {
				layersManagerFragment = new LayersManagerFragment();
			}
			if (layersManagerFragment.isAdded()) {
				layersManagerFragment.dismiss();
			}

			layersManagerFragment.show(getSupportFragmentManager(), null);
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	@Override
	public void onPinChanged(GeoPoint m_cPosition) {

		try {

			// The add-alert dialog hidden while the pin was placed is shown again with the new
			// position. Without one, a new dialog is built from the position alone. The leak
			// position fragment closes in both cases.
			if (addAlertDialog != null && addAlertDialog.isAdded()) {
				addAlertDialog.getDialog().show();
				addAlertDialog.setLeakPosition(m_cPosition);
			}
			else {
				showAddAlert(null, m_cPosition);
			}
			closeLeakPosition();
		}
		catch(Throwable e) {

			AppGlobals.logError(e);
		}
	}

	/**
	 * Only clears the flag; the pending tick ends the loop itself. Returns 0x27 if that fails.
	 */
	public int stopTimer() {

		int nRc = 0;

		try {

			synchronized(stateLock) {

				timerRunning = false;
			}
		}
		catch(Throwable e) {

			AppGlobals.logError(e);
			nRc = 0x27;
		}

		return nRc;
	}

	@Override
	public void showLocation(GeoPoint selection) {

		try {

			MapPresenter cPages = getMapPresenter();
			if (cPages != null) {
				cPages.showItem(selection);
			}

			if (searchFragment != null && searchFragment.isVisible()) {
				searchFragment.setSelectedItem(selection);
			}

		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	/**
	 * Registers this activity with AppGlobals on every call. The tick restarts only when it is
	 * stopped or has no handler, so a second call while running changes nothing else.
	 */
	public int startTimer() {

		int nRc = 0;

		try {

			AppGlobals.getInstance().setActivity(this);
			if (timerRunning == false || timerHandler == null) {
				// A tick still pending from before a stop would repost itself beside the new one.
				if (timerHandler != null) {
					timerHandler.removeCallbacks(updateRunnable);
				}
				timerHandler = new Handler();
				timerHandler.postDelayed(updateRunnable, 100);
				synchronized(stateLock) {

					timerRunning = true;
				}
			}
		}
		catch(Throwable e) {

			AppGlobals.logError(e);
			nRc = 0x27;
		}

		return nRc;
	}

	/**
	 * Stops the tick and the worker service, then finishes the activity. Always returns 0.
	 */
	@Override
	public int exitApp() {

		try {

			stopTimer();
			stopService(new Intent(this, CInstallWorker.class));
			AppGlobals.log("Stop Service");
			finish();

		}
		catch(Throwable e) {

			AppGlobals.logError(e);
		}

		return 0;
	}

	@Override
	public void showBitAndStatus(String deviceId) {

		try {

			ProjectHost appWorker = AppGlobals.getInstance().getLogger();
			// Asks the worker for BIT results before opening the dialog. The answers arrive later
			// through showBitResults and the status methods, and they reach the dialog only while
			// it is added.
			appWorker.fetchBitResult(deviceId);
			bitAndStatusDialog = BitAndStatusDialog.newInstance(deviceId, appWorker.getProjectInfo());
			bitAndStatusDialog.show(getSupportFragmentManager(), null);

		}
		catch(Throwable e) {

			AppGlobals.logError(e);
		}
	}

	@Override
	public void clearPipes() {
		try {

			// The worker clears the marker layers one by one; the pipes go with this call.
			if (mainFragment != null) {
				mainFragment.clearPipes();
			}

		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request codes 1 (enable Bluetooth) and 2 (location settings) return here. The tick is
		// restarted, and the result is passed to the worker cast as CInstallWorker.
		super.onActivityResult(requestCode, resultCode, data);
		startTimer();

		// REFRESH WORKER
		CInstallWorker cWorker = (CInstallWorker) AppGlobals.getInstance().getLogger();
		cWorker.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		// Defaults to false, so a back press leaves the app only when a branch sets it.
		boolean bRc = false;

		try {

			// super.onBackPressed() is never called, so the activity closes only through
			// exitApp(). No current fragment means exit. An open leak position fragment is closed
			// first without exiting.
			if (currentFragment == null) {

				bRc = true;

			}
			else if (leakPositionFragment != null && leakPositionFragment.isAdded()) {
				closeLeakPosition();
			}
			else {
				// The current fragment decides through handleBack() whether back should leave the
				// app.
				bRc = currentFragment.handleBack();
			}
			if (bRc) {
				exitApp();
			}

		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {

		try {

			super.onCreate(bundle);

			// INITIALIZE
			setContentView(R.layout.activity_maps);
			ProjectHost appWorker = AppGlobals.getInstance().getLogger();
			// With no worker yet, the service is started and creates it. Until it appears through
			// AppGlobals, each tick finds no worker and does nothing.
			if (appWorker == null) {
				// START SERVICE & CREATE WORKER
				startService(new Intent(this, CInstallWorker.class));
			}

			// INITIALIZE FRAGMENTS
			initFragments();
			initBluetooth();
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	@Override
	protected void onDestroy() {
		// The listener is detached after the superclass teardown.
		super.onDestroy();
		unregisterConnectionListener();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// REFRESH WORKER
		CInstallWorker cWorker = (CInstallWorker) AppGlobals.getInstance().getLogger();
		// The result is passed to the worker as CInstallWorker and again as ProjectHost before the
		// scan handling here, so the worker sees it first.
		cWorker.onPermissionsResult(requestCode, permissions, grantResults);

		// The same worker object is called again through its ProjectHost method, with this
		// activity passed in.
		ProjectHost appWorker = AppGlobals.getInstance().getLogger();
		appWorker.onPermissionsResult(this, requestCode, permissions, grantResults);

		handlePermissionResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		// Attaches connectionListener again when returning to the screen, as long as a connection
		// object exists.
		super.onResume();
		registerConnectionListener();
	}

	@Override
	protected void onStart() {
		try {

			super.onStart();
			// Starts the UI tick each time the activity becomes visible; onStop ends it.
			startTimer();

		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	@Override
	protected void onStop() {
		try {

			super.onStop();
			stopTimer();

		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	@Override
	public void showPermissionRequired() {

		// A bare message with no buttons; it closes by back or an outside touch.
		new AlertDialog.Builder(this).setMessage("Require permission").show();
	}

	@Override
	public boolean isDeviceConnected() {

		// State 2 is the only connected state, the same value sendBitRequest checks.
		if (bluetoothConnection != null && bluetoothConnection.device != null && bluetoothConnection.device.getConnectionState() == 2) {
			return true;
		}
		return false;
	}

	@Override
	public void dismissAddAlert() {
		try {
			// REMOVE ITEM FRAGMENT
			if (addAlertDialog != null && addAlertDialog.isAdded()) {
				// The field is cleared even if the dialog was not added, so the next showAddAlert
				// starts fresh.
				addAlertDialog.dismiss();
			}
			addAlertDialog = null;

		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	/**
	 * The OK button only closes the dialog. It is called directly from onError on the listener's
	 * calling thread.
	 */
	public void showMessageDialog(String message) {

		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setMessage(message);
		dialog.setButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		dialog.show();
	}

	/**
	 * Drops the handler only if the flag is still false. A startTimer that ran in between keeps
	 * its new handler.
	 */
	public int clearTimerHandler() {

		int nRc = 0;
		try {

			if (timerRunning == false) {
				timerHandler = null;
			}

		}
		catch(Throwable e) {
			AppGlobals.logError(e);
			nRc = 0x27;
		}

		return nRc;
	}

	void showErrorMessage(String message) {

		// Html.fromHtml gives the title its orange colour. OK only closes the dialog.
		new AlertDialog.Builder(this)
		.setTitle(Html.fromHtml("<font color='#FF7F27'>Error</font>"))
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		})
		.show();

	}

	@Override
	public void sendBitRequest() {

		try {

			// Command 0x8003 is sent only in device state 2, which is when isDeviceConnected() is true.
			if (bluetoothConnection.device != null && bluetoothConnection.device.getConnectionState() == 2) {

				// sendCommand also receives this activity as its Context.
				bluetoothConnection.sendCommand(this, (short) 0x8003);
			}
		}
		catch(Throwable e) {

			AppGlobals.logError(e);
		}
	}

	/**
	 * Takes the pipes off the map when the settings turn them off.
	 */
	public void hidePipes() {
		try {
			// An empty list replaces the pipes layer; it is not the same call as clearPipes.
			setPipes(new ArrayList<Pipe>());
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	@Override
	public void onDeviceInstalled() {

		// A G5 device that the server has just installed runs its self-test over BLE when it is
		// connected.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				sendBitRequest();
			}
		});
	}

	@Override
	public void closeSearch() {

		try {

			if (searchFragment != null) {
				currentFragment = fragmentStack.get(fragmentStack.size() - 1);
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
		finally {
			// Runs even when searchFragment is null. In that case the removal is attempted and any
			// error is logged.
			try {

				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.remove(searchFragment);
				transaction.commit();
				fragmentStack.remove(searchFragment);
				currentFragment = fragmentStack.get(fragmentStack.size() - 1);
				searchFragment = null;

			}
			catch(Throwable sErr) {
				AppGlobals.logError(sErr);
			}
		}
	}



}
