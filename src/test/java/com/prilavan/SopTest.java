package com.prilavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;


import org.junit.Test;

import java.util.Map;

public class SopTest extends AppTestBase {

    /** Pans the map (street zoom) to the point and taps the sight. */
    private void pinAt(double latitude, double longitude) {
        googleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 18));
        click(R.id.imageViewSopSight);
    }

    private Map<String, Object> sop(String comment) {
        for (Map<String, Object> s : server.items("sops", "P1")) {
            if (comment.equals(s.get("Comment"))) {
                return s;
            }
        }
        return null;
    }

    private Marker marker(String titleStart) {
        for (Marker m : googleMap().getMarkers()) {
            if (m.isVisible() && m.getTitle() != null && m.getTitle().startsWith(titleStart)) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void newSopIsPinnedFilledStoredAndShownThenEditedFromItsDetails() {
        signInToProject("Northtown Water");
        setPosition(32.1, 34.8);
        waitFor("the project's markers", () -> googleMap().getMarkers().size() > 3);
        waitForOptionLists();
        int sops = server.items("sops", "P1").size();

        click(R.id.imageViewEditSOP);
        choose(R.id.spinnerEditSopType, "Valve");
        choose(R.id.spinnerEditSopState, "Damaged");
        pinAt(32.1002, 34.8002);
        click(R.id.imageViewEditSopGetAutoAddress);
        EditText address = view(R.id.editTextEditSopAddress);
        waitFor("the address", () -> address.getText().length() > 0);
        assertEquals("Herzl 5, Northtown", address.getText().toString());
        type(R.id.editTextEditSopComment, "new valve 3/4");
        click(R.id.buttonEditSopSave);

        waitFor("the stored SOP", () -> sop("new valve 3/4") != null);
        Map<String, Object> stored = sop("new valve 3/4");
        assertEquals(sops + 1, server.items("sops", "P1").size());
        assertEquals(203, ((Number) stored.get("AvizarCode")).intValue());
        assertEquals(2, ((Number) stored.get("State")).intValue());
        assertEquals("Herzl 5, Northtown", stored.get("StreetAddress"));
        // the point under the sight's tip, a few metres above the map's centre
        assertEquals(32.1002, ((Number) stored.get("Latitude")).doubleValue(), 1e-4);
        assertEquals(34.8002, ((Number) stored.get("Longitude")).doubleValue(), 1e-5);
        click(R.id.buttonEditSopBack);
        assertFalse(shown(R.id.buttonEditSopSave));
        waitFor("the SOP's marker", () -> marker("Herzl 5, Northtown\nnew valve 3/4") != null);

        // edit it from its details: other state, moved
        GoogleMap map = googleMap();
        map.clickMarker(marker("Herzl 5, Northtown\nnew valve 3/4"));
        map.clickInfoWindow();
        idle();
        clickInDialog(R.id.detailsEditSOP);
        waitFor("the SOP editor", () -> shown(R.id.buttonEditSopSave));
        int id = ((Number) stored.get("ID")).intValue();
        assertEquals(activity.getString(R.string.edit_sop_id_title, id), ((TextView) view(R.id.textViewEditSopTitle)).getText().toString());
        assertEquals("new valve 3/4", ((EditText) view(R.id.editTextEditSopComment)).getText().toString());
        choose(R.id.spinnerEditSopState, "Not Accessible");
        click(R.id.imageViewChangePosition);
        waitFor("the sight", () -> shown(R.id.imageViewSopSight));
        pinAt(32.1010, 34.8010);
        click(R.id.buttonEditSopSave);
        waitFor("the edited SOP", () -> ((Number) sop("new valve 3/4").get("State")).intValue() == 3);
        Map<String, Object> edited = sop("new valve 3/4");
        assertEquals(id, ((Number) edited.get("ID")).intValue());
        assertEquals(203, ((Number) edited.get("AvizarCode")).intValue());
        assertEquals(32.1010, ((Number) edited.get("Latitude")).doubleValue(), 1e-4);
        assertFalse(shown(R.id.buttonEditSopSave));
    }
}
