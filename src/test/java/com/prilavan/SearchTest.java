/*
 * Checks the two searches of the map screen's search bar. An address is geocoded through a
 * shadowed Geocoder, the map centres on it, and navigation opens its coordinates. A sensor number
 * from another project centres the map on that sensor, and answering Yes switches to its project.
 * search opens the bar with the given button, types the text and taps the bar's own search icon.
 */
package com.prilavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.prilavan.map.SearchFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Config(shadows = SearchTest.ShadowAddressGeocoder.class)
public class SearchTest extends AppTestBase {

    /**
     * The platform geocoder (a network service) as Robolectric's ShadowGeocoder serves it, for the
     * blocking getFromLocationName that ShadowGeocoder leaves to the absent service.
     */
    @Implements(Geocoder.class)
    public static class ShadowAddressGeocoder {
        /**
         * Static and shared by every test in the class, so a test clears it before adding the
         * addresses it needs.
         */
        static final List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            // Returns a new list of at most maxResults entries, so the caller can't change the
            // stored one: with maxResults 5 and one stored address it returns that one.
            return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
        }
    }

    /** The search bar's view with this id (the map has its own imageViewSearch). */
    private View searchBar(int id) {
        // Only a visible SearchFragment counts, and null is returned until the bar is open.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchFragment && f.isVisible()) {
                return f.getView().findViewById(id);
            }
        }
        return null;
    }

    private void search(int searchButton, String text) {
        click(searchButton);
        // The bar appears after the click, so its field is waited for before text is set.
        waitFor("the search bar", () -> searchBar(R.id.editTextSearchAddress) != null);
        ((EditText) searchBar(R.id.editTextSearchAddress)).setText(text);
        // The click goes to the bar's imageViewSearch, not to the map's view with the same id.
        searchBar(R.id.imageViewSearch).performClick();
        idle();
    }

    private boolean cameraAt(double latitude, double longitude) {
        LatLng target = googleMap().getCameraPosition().target;
        return Math.abs(target.latitude - latitude) < 1e-6 && Math.abs(target.longitude - longitude) < 1e-6;
    }

    @Test
    public void foundAddressCentresTheMapAndNavigationOpensIt() {
        Address station = new Address(Locale.ENGLISH);
        station.setAddressLine(0, "Station Rd 40, Northtown");
        station.setLatitude(32.105);
        station.setLongitude(34.8002);
        ShadowAddressGeocoder.addresses.clear();
        ShadowAddressGeocoder.addresses.add(station);
        signInToProject("Northtown Water");
        setPosition(32.1, 34.8);

        search(R.id.imageViewSearch, "Station Rd 40");
        waitFor("the map on the address", () -> cameraAt(32.105, 34.8002));
        // The address field keeps a text keyboard once the bar has set its auto-complete input type.
        EditText field = (EditText) searchBar(R.id.editTextSearchAddress);
        // The auto-complete flag is tested with a bitwise AND, and the class bits, masked out,
        // must be plain text rather than, say, a number class.
        waitFor("the address input type", () -> (field.getInputType() & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0);
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);

        searchBar(R.id.imageViewNavigate).performClick();
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        assertNotNull(navigation);
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // The geo URI asks a map app to search the coordinates as given, 32.105 and 34.8002.
        assertEquals("geo:0,0?q=32.105,34.8002", navigation.getDataString());
    }

    @Test
    public void sensorOfAnotherProjectCentresTheMapAndSwitchesProjectOnYes() {
        signInToProject("Northtown Water");
        setPosition(32.1, 34.8);

        search(R.id.imageViewSearchSensor, "000010000000001");
        waitFor("the map on the sensor", () -> cameraAt(32.2, 34.9));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The question's title names the project the sensor belongs to.
        assertEquals("Sensor in Lakeside Utility", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView name = view(R.id.textViewCurrentProjectName);
        // After Yes, the current project label must show the sensor's project.
        waitFor("the sensor's project", () -> name.getText().toString().contains("Lakeside Utility"));
    }
}
