/*
 * Walks sensors through a sensor point's details dialog. A sensor is added, a device busy in
 * another project is installed after confirming, a comment is edited, and a device is uninstalled
 * with a stock action. The sensor is then removed, and a barcode scan fills the device ID. Each
 * change is saved, and the test waits for the notification text and then reads the fake server's
 * records through server.items and server.sensorWithDevice. openSop taps a point's marker and info
 * window and waits for the dialog, and confirm answers the latest alert that has the expected
 * title.
 */
package com.prilavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.prilavan.spinner.StockOption;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Map;

public class SensorDetailsTest extends AppTestBase {

    @Test
    public void addASensorToASopAndForceInstallABusyDevice() {
        signInToProject("Lakeside Utility");
        setPosition(32.2, 34.9);
        openSop("Shore 9");
        // Saving a point that has no sensor adds one, and the new sensor is then found on the
        // server by its point's id, 112.
        clickInDialog(R.id.detailsButtonSave);
        waitForMessage(activity.getString(R.string.msg_add_sensor_success));
        // Both ids are read through Number, so any numeric type the server stores compares as an
        // int.
        Map<String, Object> added = server.items("sensors", "P2").stream().filter(s -> ((Number) s.get("SOPointID")).intValue() == 112).findFirst().orElse(null);
        assertTrue(added != null);
        String title = activity.getString(R.string.title_edit_sensor, ((Number) added.get("id")).intValue());
        // The title switching to the edit title with the new id shows the dialog now holds the
        // added sensor.
        waitFor("the new sensor in the dialog", () -> ((TextView) dialogView(R.id.textViewDetailsTitle)).getText().toString().equals(title));

        EditText deviceId = dialogView(R.id.detailsDeviceID);
        // Fourteen digits must get the character-count error, and the next value has fifteen.
        deviceId.setText("35800000000002");
        clickInDialog(R.id.detailsButtonSave);
        assertEquals(activity.getString(R.string.invalid_characters_count), deviceId.getError().toString());

        deviceId.setText("358000000000002");
        clickInDialog(R.id.detailsButtonSave);
        // The question's title is the busy message, with its detail naming the project where the
        // device is in use.
        confirm(activity.getString(R.string.device_is_busy_in_project, activity.getString(R.string.device_is_busy_in_project_details, "Northtown Water")));
        waitForMessage(activity.getString(R.string.msg_install_device_success));
        // The device must now belong to the sensor just added.
        assertEquals(added.get("id"), server.sensorWithDevice("358000000000002").get("id"));
    }

    @Test
    public void installEditUninstallAndRemoveASensor() {
        signInToProject("Northtown Water");
        setPosition(32.1, 34.8);
        openSop("Oak 2");
        // The icon before the install is kept so the map can show both the install and the
        // uninstall.
        int uninstalledIcon = sensorIcon(32.1015, 34.799);
        ((EditText) dialogView(R.id.detailsDeviceID)).setText("358000000000009");
        clickInDialog(R.id.detailsButtonSave);
        waitForMessage(activity.getString(R.string.msg_install_device_success));
        // The device goes to the point's existing sensor 203, and the server returns its id as a
        // Long.
        assertEquals(203L, server.sensorWithDevice("358000000000009").get("id"));

        waitFor("the sensor shown as installed", () -> sensorIcon(32.1015, 34.799) != uninstalledIcon);
        openSop("Oak 2");
        ((EditText) dialogView(R.id.detailsComment)).setText("lid replaced");
        clickInDialog(R.id.detailsButtonSave);
        waitForMessage(activity.getString(R.string.msg_edit_sensor_success));
        assertEquals("lid replaced", sensor(203).get("Comment"));

        clickInDialog(R.id.detailsButtonUninstallSensor);
        ((Spinner) dialogView(R.id.detailsActionCode)).setSelection(StockOption.RMA.ordinal());
        clickInDialog(R.id.detailsButtonSave);
        confirm(activity.getString(R.string.uninstall_question));
        waitForMessage(activity.getString(R.string.msg_uninstall_device_success));
        assertNull(server.sensorWithDevice("358000000000009"));
        assertEquals(4L, sensor(203).get("UninstallAction"));

        // The marker must return to the icon it had before the install.
        waitFor("the sensor shown as uninstalled", () -> sensorIcon(32.1015, 34.799) == uninstalledIcon);
        openSop("Oak 2");
        clickInDialog(R.id.detailsButtonRemoveSensor);
        confirm(activity.getString(R.string.remove_sensor_question));
        waitForMessage(activity.getString(R.string.msg_remove_sensor_success));
        // Removal deletes the sensor record itself, not only its device.
        assertNull(sensor(203));
    }

    @Test
    public void aScannedBarcodeFillsTheDeviceId() {
        // The ZXing Barcode Scanner app is installed.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(scanner);
        IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
        scan.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(scanner, scan);

        signInToProject("Northtown Water");
        setPosition(32.1, 34.8);
        openSop("Oak 2");
        // The camera was denied once, so the system would show a rationale: the tap asks again,
        // and the grant starts the scanner.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        packages.setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        clickInDialog(R.id.detailsButtonOpenScanner);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // A missing request fails this assertion instead of a NullPointerException on the next
        // lines.
        assertEquals(Manifest.permission.CAMERA, asked == null ? null : asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "123456789012").putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
        EditText deviceId = dialogView(R.id.detailsDeviceID);
        // The twelve scanned digits are padded with three leading zeros to fifteen: 123456789012
        // becomes 000123456789012.
        waitFor("the scanned ID", () -> deviceId.getText().toString().equals("000123456789012"));
    }

    /** Taps the SOP marker with this address and then its info window: the details dialog opens. */
    private void openSop(String address) {
        waitFor("the SOP " + address, () -> sopMarker(address) != null);
        GoogleMap map = googleMap();
        map.clickMarker(sopMarker(address));
        map.clickInfoWindow();
        idle();
        // A shown Save button marks the details dialog as open.
        waitFor("the details dialog", () -> dialogView(R.id.detailsButtonSave) != null && dialogView(R.id.detailsButtonSave).isShown());
    }

    private Marker sopMarker(String address) {
        for (Marker m : googleMap().getMarkers()) {
            // Only visible markers count, and a title that begins with the address matches even
            // with more text after it.
            if (m.isVisible() && m.getTitle() != null && m.getTitle().startsWith(address)) return m;
        }
        return null;
    }

    private void waitForMessage(String text) {
        TextView note = view(R.id.textViewNotification);
        // The notification must be shown and must carry exactly this text.
        waitFor("the message " + text, () -> note.isShown() && note.getText().toString().equals(text));
    }

    /** Answers Yes to the question with this title. */
    private void confirm(String title) {
        waitFor("the question " + title, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a null title into the text null, so a dialog without a title
            // doesn't match a real title.
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle lets the work started by the Yes run before the caller goes on.
        idle();
    }

    /** The icon of the sensor marker (untitled) at this point. */
    private int sensorIcon(double lat, double lng) {
        for (Marker m : googleMap().getMarkers()) {
            // Coordinates are compared with ==, so the point must equal the marker's stored
            // position exactly, and 0 is returned when no untitled marker is there.
            if (m.getTitle() == null && m.getPosition().latitude == lat && m.getPosition().longitude == lng) return m.getIcon().getResourceId();
        }
        return 0;
    }

    private Map<String, Object> sensor(int id) {
        // Searches the sensors with null in place of a project, by id, and returns null when none
        // matches, as after a removal.
        return server.items("sensors", null).stream().filter(s -> ((Number) s.get("id")).intValue() == id).findFirst().orElse(null);
    }
}
