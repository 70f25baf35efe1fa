/*
 * Measures distances on the map: each tap of the sight adds a point, consecutive points are joined
 * by polylines, and the shown total is checked. Totals are read first in imperial units, then in
 * metric after the units are changed in the advanced settings. Undo removes the last segment, and
 * Back leaves the mode and takes its lines with it.
 */
package com.prilavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class DistanceTest extends AppTestBase {

    /** Pans the map (street zoom) so the sight's point moves to the given latitude, then taps the sight. */
    private void addPointAt(GoogleMap map, double latitude) {
        // Zoom 18 is the street zoom; the longitude stays fixed, so every segment runs
        // north-south.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, 34.8), 18));
        click(R.id.imageViewDistMeasureSight);
    }

    private String total() {
        return ((TextView) view(R.id.textViewDistMeasureValue)).getText().toString();
    }

    @Test
    public void sightTapsAddPointsAndSegmentsAndTheTotalIsShownInTheChosenUnit() {
        signIn("installer@example.com", "install123");
        waitFor("the map", () -> shown(R.id.mapView) && !shown(R.id.buttonLogin));
        GoogleMap map = googleMap();
        // Existing polylines are counted first, so the asserts check only the lines this mode
        // adds.
        int lines = map.getPolylines().size();

        click(R.id.imageViewDistanceMeasurement);
        addPointAt(map, 32.100);
        addPointAt(map, 32.101);
        addPointAt(map, 32.103);
        // 0.003 degrees of latitude (333.6 m) over two segments, in the default imperial units
        assertEquals("1094.44 feet", total());
        assertEquals(lines + 2, map.getPolylines().size());

        click(R.id.buttonDistMeasureUndo);
        // Undo drops the last point, leaving 0.001 degrees: 111.19 m / 0.3048 = 364.81 feet.
        assertEquals("364.81 feet", total());
        assertEquals(lines + 1, map.getPolylines().size());

        click(R.id.buttonDistMeasureBack);
        assertFalse(shown(R.id.imageViewDistMeasureSight));
        assertEquals(lines, map.getPolylines().size());

        // metric units in the advanced settings
        click(R.id.button_menu);
        clickInDialog(R.id.buttonSettingsAdvanced);
        ((Spinner) dialogView(R.id.spinnerUnitsSystem)).setSelection(0);
        idle();
        clickInDialog(R.id.buttonSettingsClose);

        click(R.id.imageViewDistanceMeasurement);
        addPointAt(map, 32.100);
        addPointAt(map, 32.101);
        // The same 0.001-degree segment now reads in meters, with no points left over from the
        // first measurement.
        assertEquals("111.19 meter", total());
    }
}
