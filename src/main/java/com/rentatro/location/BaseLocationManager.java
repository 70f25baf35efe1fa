/*
 * Base for location providers that turns fixes on only after the fine-location permission is
 * granted and the device's location mode is on. A caller attaches an activity and listener, then
 * calls refresh. Refresh checks the permission and requests it at most once until a denial allows
 * asking again. It then checks the location mode, showing a settings dialog once for each period
 * it is off, and only then calls the subclass's initProvider and startUpdates as needed.
 * Subclasses pass raw fixes to updateLocation, which copies them into one reused GeoPoint and
 * forwards it to the listener. The activity's permission callback must be routed to
 * onPermissionResult.
 */
package com.rentatro.location;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;

import app.sample.GeoPoint;

public abstract class BaseLocationManager
{
    /**
     * Passed with every permission request; onPermissionResult ignores results that carry any
     * other code.
     */
    private static final int LocationRequestCode = 84;

    protected LocationUpdateListener listener;
    /**
     * Reused for every fix: the listener receives the same instance each time, with its fields
     * overwritten.
     */
    protected GeoPoint lastLocation = null;
    protected Activity activity = null;

    /**
     * True when a permission request may be sent. It is cleared after each request and after a
     * blocked denial, and set again only by a denial that still allows a rationale.
     */
    private boolean permissionPending = true;
    /**
     * Set by refresh while location is off, so the settings dialog appears once for each period it
     * is off; cleared as soon as a refresh finds location enabled.
     */
    private boolean accuracyPromptShown;
    private LocationProviderType provider;

    public BaseLocationManager( LocationProviderType provider )
    {
        this.provider = provider;
    }

    /**
     * If the permission check throws, the error is only logged and false is returned, so refresh
     * treats it as not granted.
     */
    private boolean hasLocationPermission( Context context )
    {
        boolean flag = false;

        try
        {
            if (ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED)
            {
                flag = true;
            }
        }
        catch (Throwable ex)
        {
            AppGlobals.logError( ex );
        }

        return flag;
    }

    private void requestPermission(Activity act)
    {
        try
        {
            if (this.permissionPending)
            {
                ActivityCompat.requestPermissions( act, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LocationRequestCode );

                this.permissionPending = false;

                AppGlobals.log( "AQSLocationManager ask for permissions." );
            }
        }
        catch (Throwable ex)
        {
            AppGlobals.logError( ex );
        }
    }

    private boolean isLocationEnabled(Context context)
    {
        boolean flag = false;

        try
        {
            String provider;
            // From KitKat on, only high-accuracy mode counts as enabled, so other modes return
            // false. Earlier versions accept any non-empty allowed-providers string. A missing
            // setting makes getInt throw, which is logged and gives false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                flag = Settings.Secure.getInt( context.getContentResolver(), Settings.Secure.LOCATION_MODE ) == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
            } else
            {
                provider = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED );
                flag = !TextUtils.isEmpty( provider );
            }
        }
        catch (Throwable ex)
        {
            AppGlobals.logError( ex );
        }

        return flag;
    }

    private void showAccuracyDialog()
    {
        if (!this.accuracyPromptShown)
        {
            AppGlobals.log( "AQSLocationManager ask for High Accuracy detection." );

            // Posting through runOnUiThread lets refresh be called from any thread; activity must
            // already be non-null, which refresh ensures before calling here.
            activity.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    new AlertDialog.Builder( activity )
                        .setTitle( R.string.location_permission_dialog_title )
                        .setMessage( R.string.location_permission_dialog_message )
                        .setPositiveButton( R.string.settings, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                // Opens the system location-settings screen; a changed mode is
                                // seen on the next refresh.
                                Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                                BaseLocationManager.this.activity.startActivity( intent );
                            }
                        } )
                        .setNegativeButton( R.string.close, null )
                        .show();
                }
            } );
        }
    }

    public abstract int release();

    protected abstract int initProvider(Activity activity);

    /**
     * Only stores the activity and listener and starts nothing, so refresh must follow; returns 0.
     */
    public final int attach( Activity activity, LocationUpdateListener listener )
    {
        int nRc;
        try
        {
            this.activity = activity;
            this.listener = listener;

            nRc = 0;
        }
        catch ( Throwable ex )
        {
            AppGlobals.logError( ex );
            nRc = 39;
        }

        return nRc;
    }

    public void onPermissionResult( Activity activity, int requestCode, String[] permissions, int[] grantedResults) {
        try {
            // Only the first result is read, since a single permission is requested; an empty
            // result array is ignored.
            if ( requestCode == LocationRequestCode && grantedResults.length > 0) {
                if (grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppGlobals.log( "AQSLocationManager Permissions confirmed." );
                    // Re-attaching only stores the activity again; updates begin on the next
                    // refresh, which then sees the granted permission.
                    this.attach( activity, this.listener );
                } else {
                    AppGlobals.log( "AQSLocationManager Permissions denied." );
                    // When the system would show no rationale after a denial (never ask again), the
                    // listener is told permission is blocked and no new request goes out. Otherwise
                    // the next refresh asks again.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale( activity, Manifest.permission.ACCESS_FINE_LOCATION )) {
                        AppGlobals.log( "AQSLocationManager Permissions are blocked." );

                        if (this.listener != null) {
                            this.listener.onPermissionBlocked();
                        }

                        this.permissionPending = false;
                    } else {
                        this.permissionPending = true;
                    }
                }
            }
        } catch ( Throwable ex) {
            AppGlobals.logError( ex );
        }

    }

    /**
     * Copies the fix into lastLocation, creating it on the first call with longitude passed before
     * latitude, as every GeoPoint construction here does, then notifies the listener. A null
     * location throws inside the try and is only logged.
     */
    protected void updateLocation( Location location)
    {
        try
        {
            if (this.lastLocation == null) {
                this.lastLocation = new GeoPoint( location.getLongitude(), location.getLatitude(), location.getAccuracy(), location.getTime() );
            } else {
                this.lastLocation.m_nLatitude = location.getLatitude();
                this.lastLocation.m_nLongitude = location.getLongitude();
                this.lastLocation.m_nGPSAccuracy = location.getAccuracy();
                this.lastLocation.m_nGpsTimeOfSample = location.getTime();
            }

            if (this.listener != null)
                this.listener.onLocationUpdate( this.lastLocation );
        }
        catch (Throwable ex)
        {
            AppGlobals.logError( ex );
        }
    }

    public abstract boolean isInitialized();

    protected abstract boolean isUpdating();

    public void refresh()
    {
        try
        {
            int nRc = 0;
            boolean hasPermission = false;

            // Falls back to the globally tracked activity when none was attached, and keeps it.
            // With neither, nRc is 40 and nothing further runs.
            if ( this.activity != null || (this.activity = AppGlobals.getInstance().getActivity()) !=null) {
                hasPermission = this.hasLocationPermission( this.activity );

                if (!hasPermission) {
                    // the location checks wait until the permission is granted
                    this.requestPermission( this.activity );
                    nRc = 40;
                }
            }
            else
            {
                nRc = 40;
            }

            boolean isEnabled = false;
            if (nRc == 0) {
                // The location mode is checked only after the permission is confirmed. The flag is
                // set after showAccuracyDialog, so the first refresh with location off shows the
                // dialog and later ones skip it until location is seen on again.
                isEnabled = this.isLocationEnabled( this.activity );

                if (!isEnabled) {
                    this.showAccuracyDialog();
                    this.accuracyPromptShown = true;
                } else {
                    this.accuracyPromptShown = false;
                }
            }

            // The return code of initProvider is not checked. startUpdates runs only when the
            // subclass reports no updates running, so refresh can be called repeatedly.
            if( nRc == 0 && isEnabled && hasPermission ) {
                if ( !this.isInitialized() ) {
                    this.initProvider( this.activity );

                    AppGlobals.log( "AQSLocationManager Initialize " + this.provider.name() +  "."  );
                }

                if ( !this.isUpdating() ) {
                    AppGlobals.log( "AQSLocationManager start update location." );
                    this.startUpdates();
                }
            }
        } catch ( Throwable ex ) {
            AppGlobals.logError( ex );
        }
    }

    protected abstract int startUpdates();

}
