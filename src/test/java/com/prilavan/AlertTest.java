/*
 * Takes one alert through the UI from creation to edit and checks the records the server keeps for
 * project P1. The new alert is placed with the position sight, refused while the detection date is
 * empty, then completed and saved. The test then reopens the alert from its marker's info window,
 * changes its comment and saves it again. alert finds a server record by its comment and marker
 * finds a map marker by its title, and each returns the first match or null.
 */
package com.prilavan;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;


import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class AlertTest extends AppTestBase {

    /** The project's alert on the server with this comment, or null. */
    private Map<String, Object> alert(String comment) {
        // Reads the server's current list on each call, so waitFor can poll until a saved record
        // appears.
        for (Map<String, Object> a : server.items("alerts", "P1")) {
            if (comment.equals(a.get("Comment"))) {
                return a;
            }
        }
        return null;
    }

    private Marker marker(String title) {
        for (Marker m : googleMap().getMarkers()) {
            if (title.equals(m.getTitle())) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void newAlertIsPinnedFilledStoredAndShownThenEditedFromItsInfoWindow() {
        signInToProject("Northtown Water");
        setPosition(32.1, 34.8);
        waitFor("the project's markers", () -> googleMap().getMarkers().size() > 3);
        // The count before the test lets the test check that the refused save stores nothing and
        // that the edit adds no second record.
        int alerts = server.items("alerts", "P1").size();
        // The status spinner can be filled only after the option lists have loaded.
        waitForOptionLists();

        GoogleMap map = googleMap();
        // Centring the camera at zoom 18 fixes the point that the sight selects, and the stored
        // coordinates are checked against that point below.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(32.1012, 34.8011), 18));
        click(R.id.imageViewNewAlert);
        click(R.id.setLeakPositionImageViewSight);
        click(R.id.setLeakPositionButtonOK);
        assertEquals(activity.getString(R.string.title_new_alert), ((TextView) dialogView(R.id.addAlertTitle)).getText().toString());

        // no detection date: refused
        clickInDialog(R.id.addAlertButtonSave);
        EditText detected = dialogView(R.id.calendarViewDetected);
        // The refusal shows up as an error on the date field, and the server count stays the same.
        assertEquals(activity.getString(R.string.require_field_msg), String.valueOf(detected.getError()));
        assertEquals(alerts, server.items("alerts", "P1").size());

        detected.performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 2 is the third month; the DetectionDateTime checked
        // below is midnight UTC of the day picked here.
        picker.updateDate(2024, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        clickInDialog(R.id.addAlertAutoAddressImageView);
        EditText address = dialogView(R.id.addAlertAddress);
        // The address is filled in asynchronously after the tap, hence the wait.
        waitFor("the address", () -> address.getText().length() > 0);
        assertEquals("Herzl 21, Northtown", address.getText().toString());
        ((EditText) dialogView(R.id.addAlertComment)).setText("hiss at the kerb");
        choose(R.id.addAlertStatus, "To Be Fixed");
        clickInDialog(R.id.addAlertButtonSave);

        waitFor("the stored alert", () -> alert("hiss at the kerb") != null);
        Map<String, Object> stored = alert("hiss at the kerb");
        // the point under the sight's tip, a few metres above the map's centre
        assertEquals(32.1012, ((Number) stored.get("Latitude")).doubleValue(), 1e-4);
        assertEquals(34.8011, ((Number) stored.get("Longitude")).doubleValue(), 1e-5);
        assertEquals(1709596800000L, ((Number) stored.get("DetectionDateTime")).longValue());
        assertEquals("Herzl 21, Northtown", stored.get("Address"));
        assertEquals(10L, stored.get("AlertState"));
        waitFor("the alert's marker", () -> marker("hiss at the kerb") != null);

        // edit it from its info window
        map.clickMarker(marker("hiss at the kerb"));
        idle();
        map.clickInfoWindow();
        idle();
        // The title now shows the alert's ID instead of the new-alert title, which means the form
        // opened for editing.
        assertEquals(activity.getString(R.string.alert_id, ((Number) stored.get("ID")).intValue()),
                ((TextView) dialogView(R.id.addAlertTitle)).getText().toString());
        ((EditText) dialogView(R.id.addAlertComment)).setText("repaired clamp");
        clickInDialog(R.id.addAlertButtonSave);
        waitFor("the edited alert", () -> alert("repaired clamp") != null);
        Map<String, Object> edited = alert("repaired clamp");
        // The same ID, state and detection time, with only one record added overall, show that the
        // edit updated the existing alert.
        assertEquals(stored.get("ID"), edited.get("ID"));
        assertEquals(10L, edited.get("AlertState"));
        assertEquals(stored.get("DetectionDateTime"), edited.get("DetectionDateTime"));
        assertEquals(alerts + 1, server.items("alerts", "P1").size());
    }
}
