/*
 * Starts the terminal I/O manager and the AWS mobile client when the application process is
 * created, and shuts the manager down on terminate. The AWS initialization is asynchronous; its
 * callback only logs the resulting user state or error.
 */
package com.prilavan;

import android.app.Application;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.regions.Regions;
import com.garmelix.terminalio.TIOManager;

public class AQSApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        TIOManager.initialize(getApplicationContext());

        // Module Amazon cloud start
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                getApplicationContext(),
                "ap-southeast-1:00000000-0000-0000-0000-000000000000",
                Regions.AP_SOUTHEAST_1);
        AWSMobileClient.getInstance().initialize(getApplicationContext(), new Callback<UserStateDetails>() {
            @Override
            public void onResult(UserStateDetails userStateDetails) {
                Log.i("INIT", "onResult: " + userStateDetails.getUserState());
                // Signed-in and signed-out states are only logged; any other user state is
                // answered with a sign-out.
                switch (userStateDetails.getUserState()) {
                    case SIGNED_IN:
                        Log.i("INIT", "SIGNED_IN: " + userStateDetails.getUserState());
                        break;
                    case SIGNED_OUT:
                        Log.i("INIT", "SIGNED_OUT: " + userStateDetails.getUserState());
                        break;
                    default:
                        AWSMobileClient.getInstance().signOut();
                        break;
                }
            }

            @Override
            public void onError(Exception e) {
                Log.e("INIT", "Initialization error.", e);
            }
        });
        // Module Amazon cloud end
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Matches the initialize call made in onCreate.
        TIOManager.getInstance().done();
    }
}
