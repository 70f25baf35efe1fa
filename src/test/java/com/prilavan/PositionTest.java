/*
 * Checks how the device's position is shown and used. Fixes move the accuracy circle and the
 * camera, and the layers load around them. The location source can be switched to the platform
 * provider in advanced settings. Manual mode sets the position by a tap and moves it by a drag,
 * and after signing out and in again the first fix is drawn with its accuracy. A denied location
 * permission is asked again until the user blocks it. The position is read from the first circle
 * on the map and, in manual mode, from the draggable untitled marker.
 */
package com.prilavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Spinner;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.rentatro.location.LocationProviderType;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

public class PositionTest extends AppTestBase {

    /** The accuracy circle drawn around the position, or null. */
    private Circle positionCircle() {
        // Takes the first circle on the map, and null while none is drawn yet.
        return googleMap().getCircles().isEmpty() ? null : googleMap().getCircles().get(0);
    }

    private boolean near(LatLng a, double latitude, double longitude) {
        // The tolerance is 1e-4 degrees, about 11 m of latitude, so a null point never counts as
        // near.
        return a != null && Math.abs(a.latitude - latitude) < 1e-4 && Math.abs(a.longitude - longitude) < 1e-4;
    }

    /** The position marker (shown and draggable in manual mode) at this point, or null. */
    private Marker positionMarker(double latitude, double longitude) {
        for (Marker marker : googleMap().getMarkers()) {
            // The untitled, visible, draggable marker near the point is taken as the position
            // marker.
            if (marker.isDraggable() && marker.isVisible() && marker.getTitle() == null && near(marker.getPosition(), latitude, longitude)) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void fixesOfEitherProviderMoveThePositionAndTheLayersFollow() {
        signInToProject("Northtown Water");
        setPosition(32.1, 34.8);
        waitFor("the position on the map", () -> positionCircle() != null && near(positionCircle().getCenter(), 32.1, 34.8));
        assertTrue(near(googleMap().getCameraPosition().target, 32.1, 34.8));
        // More than three markers stands for the layers around the position having loaded.
        waitFor("the layers around the position", () -> googleMap().getMarkers().size() > 3);

        // Advanced settings: the platform provider instead of Play services.
        click(R.id.button_menu);
        clickInDialog(R.id.buttonSettingsAdvanced);
        Spinner provider = dialogView(R.id.settingsLocationServiceSpinner);
        // The entry is chosen by enum ordinal, so the spinner's entries must be in
        // LocationProviderType's order.
        provider.setSelection(LocationProviderType.ANDROID.ordinal());
        idle();
        // The GPS keeps reporting while the new provider starts.
        waitFor("the platform provider's fixes", () -> {
            // Setting the position inside the condition sends the fix again on every poll until
            // one reaches the map.
            setPosition(32.2, 34.9);
            return near(positionCircle().getCenter(), 32.2, 34.9);
        });

        // Locate me must bring the camera to the latest fix, 32.2, 34.9.
        click(R.id.buttonLocateMe);
        assertTrue(near(googleMap().getCameraPosition().target, 32.2, 34.9));
    }

    @Test
    public void manualPositionIsSetByATapAndMovedByDraggingItsMarker() {
        signInToProject("Northtown Water");
        click(R.id.buttonManualPosition);
        googleMap().clickMap(new LatLng(32.1002, 34.8002));
        waitFor("the manual position marker", () -> positionMarker(32.1002, 34.8002) != null);
        waitFor("the layers around the manual position", () -> googleMap().getMarkers().size() > 3);

        googleMap().dragMarker(positionMarker(32.1002, 34.8002), new LatLng(32.1006, 34.8006));
        waitFor("the dragged position", () -> near(positionCircle().getCenter(), 32.1006, 34.8006));
        assertTrue("the marker stays where it was dropped", positionMarker(32.1006, 34.8006) != null);
    }

    @Test
    public void afterSignOutAndInTheFirstFixIsDrawnWithItsAccuracy() {
        signInToProject("Northtown Water");
        setPosition(32.1, 34.8);
        waitFor("the position on the map", () -> positionCircle() != null && near(positionCircle().getCenter(), 32.1, 34.8));
        click(R.id.button_menu);
        clickInDialog(R.id.imageViewLogout);
        // The sign-out question is confirmed with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        signInToProject("Northtown Water");
        // The provider passes on at most one fix every 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        setPosition(32.2, 34.9);
        waitFor("the new position", () -> positionCircle() != null && near(positionCircle().getCenter(), 32.2, 34.9));
        assertEquals("the fix's accuracy, 5 m", 5, positionCircle().getRadius(), 1e-6);
    }

    /** The newest permission request if it asks for the location, else null. */
    private PermissionsRequest locationRequest() {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the first requested permission is looked at, so a request that starts with any
        // other permission gives null.
        return request != null && request.requestedPermissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) ? request : null;
    }

    @Test
    public void aDeniedLocationIsAskedAgainUntilTheUserBlocksIt() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signIn("installer@example.com", "install123");
        waitFor("the location request", () -> locationRequest() != null);
        PermissionsRequest first = locationRequest();

        // A plain denial: the system would show a rationale next time, and the app asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // The denial is handed to the activity directly, with the request's own code and
        // permissions.
        activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The new request must be a different object from the first, which shows the app asked
        // again.
        waitFor("the location request again", () -> locationRequest() != null && locationRequest() != first);

        // Denied with "don't ask again": no rationale, and no more requests.
        PermissionsRequest second = locationRequest();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        activity.onRequestPermissionsResult(second.requestCode, second.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // About two seconds in 100 ms steps, of both main-looper time and wall time, give the main
        // thread and background work room to ask again, and no new request may come.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        assertSame(second, shadowOf(activity).getLastRequestedPermission());
    }
}
