/*
 * Classifies the device's active network into a NetworkState, each carrying an icon and a
 * background resource id, and reports changes to registered listeners. refreshState queries
 * ConnectivityManager through the current activity, maps connected versus connecting and Wi-Fi,
 * mobile or other transport into a state, and calls each listener when that state differs from the
 * stored one. The stored state moves only when a listener returns 13. fetchState exposes the
 * stored state only while listeners exist, and destroy drops the listener set, so addListener and
 * fetchState must not follow destroy.
 */
package com.rentatro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.api.ResultHolder;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;

import java.util.HashSet;

public class NetworkMonitor
{
    public interface NetworkStateListener
    {
        int onStateChanged(final NetworkState state);
    }//NetworkStateListener

    @SuppressWarnings("unused")
    public enum NetworkState
    {
        NO_INTERNET(R.mipmap.ic_no_network, R.drawable.circle_red_dark),
        CONNECTING_WIFI(R.mipmap.ic_network_wifi, R.drawable.circle_gray_lite),
        CONNECTING_MOBILE(R.mipmap.ic_network_sim, R.drawable.circle_gray_lite),
        CONNECTING_OTHER(R.mipmap.ic_network_sim, R.drawable.circle_gray_lite),
        WIFI(R.mipmap.ic_network_wifi, R.drawable.circle_green_dark),
        MOBILE(R.mipmap.ic_network_sim, R.drawable.circle_green_dark),
        OTHER(R.mipmap.ic_network_sim, R.drawable.circle_green_dark);
        public final int m_nIconResId;
        public final int m_nBackgroundResId;

        NetworkState(final int nIconResId, final int nBackgroundResId)
        {
            m_nIconResId = nIconResId;
            m_nBackgroundResId = nBackgroundResId;
        }
    }//NetworkState

    /**
     * Starts as NO_INTERNET, so a refresh that finds no network notifies nobody.
     */
    private NetworkState state = NetworkState.NO_INTERNET;
    /**
     * A HashSet, so a listener added twice is kept once and the order in which listeners are
     * called is not defined.
     */
    private HashSet<NetworkStateListener> listeners = new HashSet<>();

    /**
     * With no activity the holder is left untouched and 0 is returned, so refreshState sees a null
     * NetworkInfo and computes NO_INTERNET; an exception returns 39, which stops refreshState from
     * notifying.
     */
    private static int fetchActiveNetworkInfo(ResultHolder<NetworkInfo> result)
    {
        int nRc = 0;

        try
        {
            Context context = AppGlobals.getInstance().getActivity();
            if (context != null)
            {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                result.value = connectivityManager.getActiveNetworkInfo();
            }
        }
        catch (Throwable t)
        {
            AppGlobals.logError(t);
            nRc = 39;
        }

        return nRc;
    }//fetchActiveNetworkInfo

    public NetworkMonitor()
    {
    }//NetworkMonitor

    public int init()
    {
        int nRc = 0;

        return nRc;
    }//init

    public int destroy()
    {
        int nRc = 0;

        try
        {
            listeners.clear();
            listeners = null;
        }
        catch (Throwable t)
        {
            AppGlobals.logError(t);
            nRc = 39;
        }

        return nRc;
    }//destroy

    /**
     * Returns false and leaves state.value untouched when no listener is registered.
     */
    public boolean fetchState(ResultHolder<NetworkState> state)
    {
        boolean bHasListeners = false;

        if (!listeners.isEmpty())
        {
            bHasListeners = true;
            state.value = this.state;
        }

        return bHasListeners;
    }//fetchState

    public int refreshState()
    {
        int nRc = 0;

        try
        {
            NetworkState networkState = NetworkState.NO_INTERNET;

            ResultHolder<NetworkInfo> activeNetworkInfo = new ResultHolder<>();
            nRc = fetchActiveNetworkInfo(activeNetworkInfo);

            // A null NetworkInfo, or one neither connected nor connecting, keeps NO_INTERNET.
            if (activeNetworkInfo.value != null && activeNetworkInfo.value.isConnectedOrConnecting())
            {
                if (!activeNetworkInfo.value.isConnected())
                {
                    if (activeNetworkInfo.value.getType() == ConnectivityManager.TYPE_WIFI)
                    {
                        networkState = NetworkState.CONNECTING_WIFI;
                    }
                    else if (activeNetworkInfo.value.getType() == ConnectivityManager.TYPE_MOBILE)
                    {
                        networkState = NetworkState.CONNECTING_MOBILE;
                    }
                    else
                    {
                        networkState = NetworkState.CONNECTING_OTHER;
                    }
                }
                else
                {
                    if (activeNetworkInfo.value.getType() == ConnectivityManager.TYPE_WIFI)
                    {
                        networkState = NetworkState.WIFI;
                    }
                    else if (activeNetworkInfo.value.getType() == ConnectivityManager.TYPE_MOBILE)
                    {
                        networkState = NetworkState.MOBILE;
                    }
                    else
                    {
                        networkState = NetworkState.OTHER;
                    }

                }//if
            }//if

            // Listeners are called only when the fetch succeeded and the computed state differs
            // from the stored one.
            if (nRc == 0 && networkState != state)
            {
                if (listeners != null)
                {
                    for (NetworkStateListener listener : listeners)
                    {
                        int nMonitorRc = listener.onStateChanged(networkState);
                        // For example, with WIFI stored and MOBILE found, each listener gets
                        // MOBILE; if none returns 13 the stored state stays WIFI, so the next
                        // refresh reports MOBILE again.
                        if (nMonitorRc == 13)
                        {
                            state = networkState;
                        }
                    }
                }//if
            }//if
        }
        catch (Throwable t)
        {
            AppGlobals.logError(t);
        }

        return nRc;
    }//refreshState

    /**
     * Always returns 0; the listener is not called until the next change found by refreshState.
     */
    public int addListener(NetworkStateListener listener)
    {
        listeners.add(listener);

        return 0;
    }//addListener

}//NetworkMonitor
