/*
 * Checks which project layers reach the map and how the side menu and the layers manager change
 * them. The first test fixes what a fetch around the set position shows within the 300 m radius.
 * The second switches pipes and closed alerts on in the side menu, then turns new alerts,
 * hydrophones and valves off in the layers manager, waiting after each change for the next fetch.
 * Markers are counted by exact position through markersAt, since several features can share one
 * point.
 */
package com.prilavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class LayersTest extends AppTestBase {

    @Test
    public void projectLayersWithinTheRadiusAppearOnTheMap() {
        signInToProject("Northtown Water");
        setPosition(32.1, 34.8);
        // SOPs 101-103 (titled by address), their sensors 201-203 and the open alert 301.
        waitFor("the layers", () -> markerTitles().contains("Oak 2") && shownAt(32.1003, 34.8004));
        assertTrue(markerTitles().contains("Herzl 5"));
        assertTrue(shownAt(32.101, 34.801) && shownAt(32.1015, 34.799));
        // SOP 104 with sensor 204 and alert 303 lie beyond the 300 m radius.
        assertFalse(markerTitles().contains("Station Rd 40"));
        assertFalse(shownAt(32.105, 34.8) || shownAt(32.11, 34.81));
        // No pipe lines are drawn until pipes are switched on, as the next test does.
        assertTrue(googleMap().getPolylines().isEmpty());
    }

    @Test
    public void sideMenuAndLayersManagerChangeTheNextFetch() {
        signInToProject("Northtown Water");
        setPosition(32.1, 34.8);
        // Expects one new alert at its point and two markers at the second point, the underground
        // SOP 102 and its sensor, which the later steps build on.
        waitFor("the layers", () -> markersAt(32.1003, 34.8004) == 1 && markersAt(32.101, 34.801) == 2);
        // The closed alert 302 is absent before closed alerts are added.
        assertEquals(0, markersAt(32.1008, 34.7995));

        // Side menu: pipes on, closed alerts added; the other filters stay as they were.
        click(R.id.button_menu);
        clickInDialog(R.id.checkboxShowPipes);
        ExpandableListView filters = dialogView(R.id.expandableListFilters);
        // The first filter group is expanded and the list settled before its rows are searched.
        filters.expandGroup(0);
        idle();
        childBox(filters, activity.getString(R.string.title_closed)).performClick();
        clickInDialog(R.id.buttonSettingsDone);
        waitFor("the closed alert 302 and pipe 401", () -> markersAt(32.1008, 34.7995) == 1 && !visibleLines().isEmpty());
        assertEquals("the underground SOP 102 and its sensor", 2, markersAt(32.101, 34.801));

        // Layers manager: new alerts, hydrophones and valves off.
        click(R.id.buttonLayersManager);
        untick(R.id.layersManagerLayerAlerts, "New");
        untick(R.id.layersManagerLayerSensors, "Hydrophone");
        untick(R.id.layersManagerLayerSOPs, "Valve");
        clickInDialog(R.id.layersManagerSaveButton);
        waitFor("the new alert 301 gone", () -> markersAt(32.1003, 34.8004) == 0);
        assertEquals(1, markersAt(32.1008, 34.7995));
        // One marker remains at the point where the hydrophone stood, and the valve SOP's title is
        // gone.
        waitFor("the hydrophone 201 and the valve SOP 102 gone", () -> markersAt(32.1, 34.8) == 1 && !markerTitles().contains("Herzl 21"));
        assertTrue(markerTitles().contains("Herzl 5"));
        assertEquals("the accelerometer 202", 1, markersAt(32.101, 34.801));
    }

    /** Unticks the layers manager's box with this text in the given layer. */
    private void untick(int layer, String text) {
        LinearLayout boxes = dialogView(layer);
        // performClick toggles, so this assumes the box starts ticked. Every matching CheckBox in
        // the layer is toggled, and any other child is skipped.
        for (int i = 0; i < boxes.getChildCount(); i++) {
            View box = boxes.getChildAt(i);
            if (box instanceof CheckBox && ((CheckBox) box).getText().toString().equals(text)) box.performClick();
        }
    }

    private List<Polyline> visibleLines() {
        List<Polyline> lines = new ArrayList<>();
        for (Polyline p : googleMap().getPolylines()) {
            // Only visible lines count, so lines kept on the map but hidden are ignored.
            if (p.isVisible()) lines.add(p);
        }
        return lines;
    }

    /** The filter row with this title; the list is laid out tall enough to hold every row. */
    private CheckBox childBox(ExpandableListView list, String text) {
        // An ExpandableListView creates child views only for rows that fit its height, so it is
        // measured and laid out at 1000 by 5000 pixels before its children are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (v instanceof CheckBox && text.equals(((CheckBox) v).getText().toString())) return (CheckBox) v;
        }
        // The failure message names the filter that wasn't found.
        throw new AssertionError("no filter " + text);
    }

    private boolean shownAt(double latitude, double longitude) {
        return markersAt(latitude, longitude) > 0;
    }

    /** Visible markers at this point. */
    private int markersAt(double latitude, double longitude) {
        int n = 0;
        for (Marker m : googleMap().getMarkers()) {
            LatLng p = m.getPosition();
            // A tolerance of 1e-6 degrees, about 0.11 m of latitude, matches a marker at the same
            // coordinates despite floating-point rounding while keeping neighbouring features
            // apart.
            if (m.isVisible() && Math.abs(p.latitude - latitude) < 1e-6 && Math.abs(p.longitude - longitude) < 1e-6) n++;
        }
        return n;
    }
}
