/*
 * Checks taps on the map after signing into a project with the pipe layer turned on in the
 * settings dialog. A sensor point's marker opens its details, and an alert marker opens the alert
 * form. A pipe shows its material and diameter as an info window title, and the centre and zoom
 * buttons move the camera. markerAt finds markers by position within 1e-6 degrees and, if asked,
 * by title.
 */
package com.prilavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;



public class MapInteractionTest extends AppTestBase {

    /** The first marker at this point with this title (null: any title). */
    private Marker markerAt(double latitude, double longitude, String title) {
        // Coordinates are compared within 1e-6 degrees, not for equality, so small double rounding
        // in the map still matches.
        for (Marker m : googleMap().getMarkers()) {
            LatLng p = m.getPosition();
            if (Math.abs(p.latitude - latitude) < 1e-6 && Math.abs(p.longitude - longitude) < 1e-6
                    && (title == null || title.equals(m.getTitle()))) {
                return m;
            }
        }
        return null;
    }

    private boolean shownInDialog(int id) {
        // A null view means the open dialog has no such view, which counts as not shown.
        return dialogView(id) != null && dialogView(id).isShown();
    }

    @Test
    public void markerPipeAndCameraButtonsDoWhatTheySay() {
        signInToProject("Northtown Water");
        setPosition(32.1, 34.8);
        click(R.id.button_menu);
        clickInDialog(R.id.checkboxShowPipes);
        clickInDialog(R.id.buttonSettingsDone);
        GoogleMap map = googleMap();
        // The alert marker is matched by position only, with no title given.
        waitFor("the SOP, the alert and the pipe", () -> markerAt(32.1, 34.8, "Herzl 5") != null
                && markerAt(32.1003, 34.8004, null) != null && !map.getPolylines().isEmpty());

        // SOP 101: its info window, then its details.
        Marker sop = markerAt(32.1, 34.8, "Herzl 5");
        map.clickMarker(sop);
        assertSame(sop, map.getInfoWindowMarker());
        map.clickInfoWindow();
        waitFor("the SOP details", () -> shownInDialog(R.id.detailsDeviceID));
        clickInDialog(R.id.detailsButtonClose);

        // Alert 301: its info window, then the alert form (once the option lists, refused before
        // sign-in, have come after the client's 30 s pause).
        waitForOptionLists();
        Marker alert = markerAt(32.1003, 34.8004, null);
        map.clickMarker(alert);
        assertSame(alert, map.getInfoWindowMarker());
        map.clickInfoWindow();
        waitFor("the alert form", () -> shownInDialog(R.id.addAlertPriority));
        clickInDialog(R.id.addAlertButtonCancel);

        // Pipe 401 (PVC, 6 inch): its material and diameter.
        for (Polyline pipe : map.getPolylines()) {
            if (pipe.getPoints().get(0).equals(new LatLng(32.1, 34.8))) {
                map.clickPolyline(pipe);
            }
        }
        // The title is the material, then the diameter with two decimals: 6 becomes 6.00.
        assertEquals("PVC 6.00", map.getInfoWindowMarker().getTitle());

        click(R.id.buttonCenterOfProject);
        CameraPosition camera = map.getCameraPosition();
        assertEquals(32.1, camera.target.latitude, 1e-6);
        assertEquals(34.8, camera.target.longitude, 1e-6);
        // The centre button sets zoom 15, and each zoom button then moves one level: 15 + 1 = 16,
        // then 16 - 1 - 1 = 14.
        assertEquals(15f, camera.zoom, 0f);
        click(R.id.zoomIn);
        assertEquals(16f, map.getCameraPosition().zoom, 0f);
        click(R.id.zoomOut);
        click(R.id.zoomOut);
        assertEquals(14f, map.getCameraPosition().zoom, 0f);
    }
}
