/*
 * Runs the BLE scan-and-register flow against a simulated sensor. A scan lists one sensor; picking
 * it and then opening the SOP's details fills in the scanned device id and brings up the
 * registration result. The test then follows the commands the sensor records in its log. Two tests
 * change the simulated sensor through system properties, which are set before the flow and cleared
 * in finally so other tests keep the defaults. sensorReceived reads the sensor's trace from
 * ShadowLog, so its order is the order in which the commands arrived.
 */
package com.prilavan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class BleTest extends AppTestBase {

    /** The commands the simulated sensor has received, from its trace. */
    private static List<String> sensorReceived() {
        List<String> commands = new ArrayList<>();
        // The prefix "received command " is stripped from each log item of the sensor's tag,
        // leaving the command text; an item without that prefix is kept whole.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SimulatedSensor")) {
            commands.add(item.msg.replace("received command ", ""));
        }
        return commands;
    }

    private void openSopDetails(String address) {
        for (Marker marker : googleMap().getMarkers()) {
            // Only a marker titled exactly with the address is opened, not one whose title merely
            // begins with it.
            if (address.equals(marker.getTitle())) {
                googleMap().clickMarker(marker);
                idle();
                googleMap().clickInfoWindow();
                idle();
            }
        }
        waitFor("the details of " + address, () -> dialogView(R.id.detailsDeviceID) != null);
    }

    /** Scans, picks the sensor for the SOP "Oak 2" and returns the registration result shown. */
    private AlertDialog registerTheScannedSensor() {
        signInToProject("Northtown Water");
        setPosition(32.1, 34.8);
        waitFor("the project's markers", () -> markerTitles().contains("Oak 2"));

        click(R.id.imageViewBleScanner);
        ListView list = view(R.id.listViewInstallBle);
        // Waits for an adapter holding exactly one sensor before tapping the first row.
        waitFor("the sensor listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        openSopDetails("Oak 2");
        // The details dialog shows the picked sensor's device id, which ties the scan pick to this
        // SOP.
        assertEquals("000001023045678", ((EditText) dialogView(R.id.detailsDeviceID)).getText().toString());

        // The registration answer arrives asynchronously, so the test waits for an alert dialog
        // that has been both created and shown.
        waitFor("the registration result", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void scannedSensorIsRegisteredAndAskedForItsBit() {
        AlertDialog result = registerTheScannedSensor();
        assertEquals("REGISTRATION SUCCESS", shadowOf(result).getMessage().toString());
        // Confirming the result makes the app send a second command to the sensor.
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the confirmation sent", () -> sensorReceived().size() == 2);

        clickInDialog(R.id.detailsButtonSendBitRequest);
        waitFor("the BIT request sent", () -> sensorReceived().size() == 3);
        // The three commands in order of arrival: the two from registration and confirmation, then
        // the BIT request.
        assertEquals(List.of("0x000C", "0x0109", "0x8003"), sensorReceived());

        Button connect = dialogView(R.id.detailsButtonConnectToDevice);
        // While linked, the connect button offers to disconnect; tapping it closes the link, and
        // the label then returns to connect.
        assertEquals(activity.getString(R.string.disconnect_from_device), connect.getText().toString());
        clickInDialog(R.id.detailsButtonConnectToDevice);
        waitFor("the link closed", () -> connect.getText().toString().equals(activity.getString(R.string.connect_to_device)));
    }

    @Test
    public void aRegistrationAnswerOfMoreThan127BytesIsReadWhole() {
        // The property is set to 120 for the simulated sensor, the setting this test names as
        // producing a registration answer of more than 127 bytes.
        System.setProperty("terminalio.sensor.extra", "120");
        try {
            assertEquals("REGISTRATION SUCCESS", shadowOf(registerTheScannedSensor()).getMessage().toString());
        } finally {
            System.clearProperty("terminalio.sensor.extra");
        }
    }

    @Test
    public void aSensorWhoseAdvertisementFillsTheScanRecordIsListed() {
        // 44 bytes of name make the advertisement exactly the 62 bytes of the scan record.
        String name = "Leak sensor 1.23.45.678, Oak Street main 2/7";
        // Guards the stated length, so an edited name can't silently stop filling the record.
        assertEquals(44, name.length());
        System.setProperty("terminalio.sensor.name", name);
        try {
            signIn("installer@example.com", "install123");
            // This test signs in without choosing a project and waits only for the map before
            // scanning.
            waitFor("the map", () -> shown(R.id.mapView) && !shown(R.id.buttonLogin));
            click(R.id.imageViewBleScanner);
            ListView list = view(R.id.listViewInstallBle);
            waitFor("the sensor listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
            // getView builds the row straight from the adapter, so the full name is compared as
            // the list would show it.
            assertEquals(name, ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        } finally {
            System.clearProperty("terminalio.sensor.name");
        }
    }
}
