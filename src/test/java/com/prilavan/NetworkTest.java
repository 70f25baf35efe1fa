/*
 * Checks the connection indicator on the map screen. The test switches the active network that the
 * shadow ConnectivityManager reports between Wi-Fi, mobile and none. After each switch it waits
 * until the indicator's image and background were created from the expected resources.
 */
package com.prilavan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class NetworkTest extends AppTestBase {

    /** The network the device reports, as the worker's NetworkMonitor reads it through the activity. */
    private void setNetwork(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    private static NetworkInfo connected(int type) {
        // Builds a connected, available network of the given type, with subtype 0.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    private void waitForIcon(String what, int icon, int background) {
        ImageView indicator = view(R.id.imageViewIndicatorConnection);
        // Both drawables are compared by the resource they were made from, and a null drawable
        // while the icon changes just means the check has not passed yet.
        waitFor(what, () -> indicator.getDrawable() != null && indicator.getBackground() != null
                && shadowOf(indicator.getDrawable()).getCreatedFromResId() == icon
                && shadowOf(indicator.getBackground()).getCreatedFromResId() == background);
    }

    @Test
    public void connectionIconFollowsWifiMobileAndNoNetwork() {
        signIn("installer@example.com", "install123");
        waitFor("the map", () -> shown(R.id.mapView) && !shown(R.id.buttonLogin));
        assertTrue(shown(R.id.imageViewIndicatorConnection));

        setNetwork(connected(ConnectivityManager.TYPE_WIFI));
        waitForIcon("the Wi-Fi icon", R.mipmap.ic_network_wifi, R.drawable.circle_green_dark);

        setNetwork(connected(ConnectivityManager.TYPE_MOBILE));
        waitForIcon("the mobile icon", R.mipmap.ic_network_sim, R.drawable.circle_green_dark);

        // A null active network stands for no connection, which must also turn the background red.
        setNetwork(null);
        waitForIcon("the no-network icon", R.mipmap.ic_no_network, R.drawable.circle_red_dark);
    }
}
