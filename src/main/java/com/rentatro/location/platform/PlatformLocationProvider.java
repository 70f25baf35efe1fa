/*
 * Feeds fixes from the Android platform LocationManager into BaseLocationManager by registering
 * this object as the listener for both the GPS and network providers. initProvider fetches the
 * system service. startUpdates posts the registration to the UI thread. stopUpdates and release
 * unregister it. Each int-returning step gives 0 on success, or logs the caught Throwable and
 * returns 39.
 */
package com.rentatro.location.platform;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.prilavan.globals.AppGlobals;
import com.rentatro.location.BaseLocationManager;
import com.rentatro.location.LocationProviderType;

public class PlatformLocationProvider extends BaseLocationManager implements LocationListener{
	private LocationManager locationManager ;
	/**
	 * Set as soon as the registration is posted, not when the UI thread performs it, so isUpdating
	 * can report true before any listener is registered.
	 */
	private boolean started = false;
	
	public PlatformLocationProvider(){
		super(LocationProviderType.ANDROID);
	}

	@Override
	public int release(){
		int err = 0;
		try{
			
			// Unregisters before the manager is dropped; nulling the manager first would make
			// stopUpdates skip removeUpdates and leave the listener registered.
			stopUpdates();
			locationManager = null;
		}catch(Throwable e){
			AppGlobals.logError(e);
			err = 39;
		}
		
		return err;
	}

	@Override
	protected int initProvider(Activity act){
		int err = 0;
		 
		try{
			
			if(locationManager==null){
				// Takes the service from the activity held by the base class, not from the act
				// argument, and keeps an existing manager, so repeated init calls do not fetch it
				// again.
				locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
			}
			
		}catch(Throwable e){
			AppGlobals.logError(e);
			err = 39;
		}
		
		
		return err;
	}
	
	@Override
	public boolean isInitialized(){return locationManager!=null;}
	
	@Override
	protected boolean isUpdating(){return started;}

	@Override
	protected int startUpdates(){
		int err = 0;
		try{
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Zero minimum time and distance report every fix; GPS and network share this
					// one listener. A provider released before this runs (the provider type was just
					// changed) has no manager left and registers nothing.
					if(locationManager!=null){
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, PlatformLocationProvider.this);
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, PlatformLocationProvider.this);
					}
				}
			});
					

			started = true;			
		}catch(Throwable e){
			AppGlobals.logError(e);
			err = 39;
		}
	
		return err;
	}
		
	protected  int stopUpdates() {
		int err = 0;
		try{
			
			if(locationManager!=null){
				locationManager.removeUpdates(this);
			}
			
			// Cleared even when no manager was set, so isUpdating reads false after release.
			started = false;
		}catch(Throwable e){
			AppGlobals.logError(e);
			err = 39;
		}
		
		return err;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		try{
			// Failures in the base update are logged and swallowed so they do not propagate into
			// the framework's listener dispatch.
			updateLocation(location);
		}catch(Throwable e){
			AppGlobals.logError(e);
		}
		
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
