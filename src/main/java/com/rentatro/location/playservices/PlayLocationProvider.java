/*
 * Feeds fused location fixes from Google Play services into BaseLocationManager. initProvider
 * builds a GoogleApiClient with the location API and a high-accuracy request, then starts
 * connecting. startUpdates registers only once the client is connected and no request is pending,
 * posting the registration to the UI thread of the activity saved at init. release unregisters the
 * callbacks, disconnects and drops the client, so a later initProvider builds a new one. Caught
 * errors are logged and returned as 39.
 */
package com.rentatro.location.playservices;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.prilavan.globals.AppGlobals;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.rentatro.location.BaseLocationManager;
import com.rentatro.location.LocationProviderType;

public class PlayLocationProvider extends BaseLocationManager 
		implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{	
	private GoogleApiClient apiClient ;
	private LocationRequest locationRequest;
	private boolean requesting = false;
	/**
	 * Saved by initProvider and used by startUpdates for the UI-thread post and the permission
	 * prompt, so init must run before any start.
	 */
	private Activity initActivity;
	
	public PlayLocationProvider(){
		super(LocationProviderType.GOOGLE);
		apiClient = null;
		locationRequest = null;
	}

	@Override
	public int release(){
		int err = 0;
		try{
			
			if(apiClient!=null){
			
				// Removing the listeners first means no connection callback reaches this provider
				// during or after the disconnect.
				apiClient.unregisterConnectionFailedListener(this);
				apiClient.unregisterConnectionCallbacks(this);

				apiClient.disconnect(); 

				apiClient = null;
			}
			requesting = false;
			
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
			
			initActivity = act;
			
			if(apiClient==null){
			
				GoogleApiClient.Builder builder = new GoogleApiClient.Builder(act);
				builder.addApi(LocationServices.API);
				builder.addConnectionCallbacks(this);
				builder.addOnConnectionFailedListener(this);
	
				apiClient = builder.build();
				
			}
			
			if(locationRequest==null){
				// Created once and kept across release: high accuracy, fixes about every 5000 ms
				// and no faster than every 1000 ms.
				locationRequest = LocationRequest.create();
				locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				locationRequest.setInterval(5000);
				locationRequest.setFastestInterval(1000);
			}
		
		
			// Connecting is asynchronous and onConnected is empty, so a startUpdates call made
			// right after init finds the client unconnected and does nothing; updates begin only
			// on a later call.
			if(apiClient.isConnected() || apiClient.isConnecting()){
				// already connected or connecting
			}else{
				apiClient.connect();
			}
		
			
		}catch(Throwable e){
			
			err = 39;
			
			AppGlobals.logError(e);
			
		}
		
		return err;
	}
	
	@Override
	public boolean isInitialized(){
		
		return apiClient!=null;
	}

	
	@Override
	protected boolean isUpdating(){return requesting;}
	
	@Override
	protected int startUpdates(){
		int err = 0;
		try{

			// A null client, before init or after release, throws here and yields 39; the
			// requesting flag stops repeated calls from registering the listener twice.
			if(apiClient.isConnected() && !requesting ){
								
				
				initActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try{
							Log.d("@@@ ELAN @@@", "requestLocationUpdates");
							LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,locationRequest,PlayLocationProvider.this);
						}catch(SecurityException e){

							// Without location permission, asks the user for it; requesting is
							// cleared, so a later startUpdates makes the request again.
							requesting = false;
							// Uses request code 0; no permission result is handled in this class.
							ActivityCompat.requestPermissions
								( initActivity, 
								  new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 
								  0 );
						}catch(Throwable e){
							AppGlobals.logError(e);
						}
					}
				});
							
				// Set once posted, before the UI thread has made the request; a refused request or
				// release clears it.
				requesting = true;
			}
						
		}catch(Throwable e){
			AppGlobals.logError(e);
			err = 39;
		}
	
		return err;
	}
		
	
	@Override
	public void onConnected(Bundle connectionHint) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}
	
	@Override
	public  void onConnectionSuspended(int cause) {
	}


	@Override
	public void onLocationChanged(Location location) {
		try{
			// Failures in the base update are logged and swallowed rather than thrown back into
			// the Play services callback.
			updateLocation(location);
		}catch(Throwable e){
			AppGlobals.logError(e);
		}
	}
	
}
