package com.prilavan;

import android.app.Application;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.regions.Regions;
import com.garmelix.terminalio.i;

public class AQSApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        i.a(getApplicationContext());

        // Module Amazon cloud start
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                getApplicationContext(),
                "ap-southeast-1:00000000-0000-0000-0000-000000000000",
                Regions.AP_SOUTHEAST_1);
        // Only SIGNED_IN and SIGNED_OUT are just logged; every other value reaches the default
        // branch.
        AWSMobileClient.l().a(getApplicationContext(), new Callback<UserStateDetails>() {
            @Override
            public void a(UserStateDetails userStateDetails) {
                Log.i("INIT", "onResult: " + userStateDetails.b());
                switch (userStateDetails.b()) {
                    case SIGNED_IN:
                        Log.i("INIT", "SIGNED_IN: " + userStateDetails.b());
                        break;
                    case SIGNED_OUT:
                        Log.i("INIT", "SIGNED_OUT: " + userStateDetails.b());
                        break;
                    default:
                        AWSMobileClient.l().i();
                        break;
                }
            }

            @Override
            public void a(Exception e) {
                // Initialization errors are only logged, so application startup continues without
                // the client.
                Log.e("INIT", "Initialization error.", e);
            }
        });
        // Module Amazon cloud end
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        i.h().a();
    }
}
