/*
 * Drives the advanced settings dialog from start to finish. The test changes the map type, the
 * units, the time format, the installation mode, the location service, the China datum check box
 * and the layer radius, and checks the values the dialog shows. It then reads the settings through
 * a new InstallSettings, which shows they were stored. Finally it refetches the layers to show
 * that the wider radius and the coordinate transform are applied.
 */
package com.prilavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.prilavan.globals.enums.DiameterUnit;
import com.prilavan.globals.enums.DistanceUnit;
import com.prilavan.spinner.InstallationOption;
import com.rentatro.InstallSettings;
import com.rentatro.location.CoordinateSystem;
import com.rentatro.location.LocationProviderType;

import org.junit.Test;

public class AdvancedSettingsTest extends AppTestBase {

    @Test
    public void advancedSettingsAreKeptAndUsed() {
        signInToProject("Northtown Water");
        setPosition(32.1, 34.8);
        waitFor("the layers", () -> markerTitles().contains("Oak 2"));
        // Station Rd 40 lies outside the radius in use before the settings change.
        assertFalse(markerTitles().contains("Station Rd 40"));

        click(R.id.button_menu);
        clickInDialog(R.id.buttonSettingsAdvanced);
        clickInDialog(R.id.mapTypeHybrid);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, googleMap().getMapType());

        // Passing through position 0 first makes choosing 1 a real change, because a Spinner does
        // not report reselecting its current item.
        select(R.id.spinnerUnitsSystem, 0);
        select(R.id.spinnerUnitsSystem, 1);
        String feet = " [" + activity.getString(R.string.distance_unit_feet) + "]";
        // 984 is 300 m in feet (300 × 3.28084 ≈ 984.3), so switching the units converts the value
        // shown.
        assertEquals("984" + feet, ((TextView) dialogView(R.id.pipesRadiusVal)).getText().toString());
        select(R.id.spinnerTime, 1);
        select(R.id.settingsInstallationMode, 1);
        select(R.id.settingsLocationServiceSpinner, LocationProviderType.ANDROID.ordinal());
        clickInDialog(R.id.checkBoxSettingsFixChinaLocation);
        drag(dialogView(R.id.layerRadiusSeekBar), 1.0f);
        // 3281 feet is 1000 m (1000 × 3.28084 ≈ 3280.8), the same value that getRadiusForLayers
        // returns below.
        assertEquals("3281" + feet, ((TextView) dialogView(R.id.layerRadiusVal)).getText().toString());
        clickInDialog(R.id.buttonSettingsClose);

        // A new instance reads from storage, so these checks test what was saved rather than the
        // dialog's state.
        InstallSettings kept = new InstallSettings();
        kept.init(app);
        assertEquals(DistanceUnit.FEET, kept.getMeasurementUnit());
        assertEquals(DiameterUnit.IMPERIAL, kept.getDiameterUnit());
        assertEquals(1, kept.getTimeType());
        assertEquals(InstallationOption.G5, kept.getInstallationMode());
        assertEquals(LocationProviderType.ANDROID, kept.getLocationType());
        assertEquals(CoordinateSystem.GCJ02, kept.getTransformType());
        assertEquals(1000, kept.getRadiusForLayers());

        // The next fetch asks for the wider radius: SOP 104, 556 m away, comes in; and the
        // markers are drawn in the China datum.
        click(R.id.imageViewFixLayer);
        waitFor("SOP 104", () -> markerTitles().contains("Station Rd 40"));
        // A drawn latitude more than 1e-3 degrees from 32.1 shows that the GCJ02 shift was applied
        // to the marker.
        assertTrue(Math.abs(positionOf("Herzl 5").latitude - 32.1) > 1e-3);
    }

    private LatLng positionOf(String title) {
        for (Marker m : googleMap().getMarkers()) {
            if (title.equals(m.getTitle())) return m.getPosition();
        }
        throw new AssertionError("no marker " + title);
    }

    private void select(int spinnerId, int position) {
        Spinner spinner = dialogView(spinnerId);
        spinner.setSelection(position);
        // Runs the main looper so that the spinner's selection listener fires before the next
        // step.
        idle();
    }

    /** Drags the bar's thumb from its start to the given fraction of its width. */
    private void drag(SeekBar bar, float fraction) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // The press starts at the left padding, where the thumb sits at zero; at fraction 1.0 the
        // move and release land at the track's end, which gives the bar's maximum.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() * fraction, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth() * fraction, y, 0));
        idle();
    }
}
