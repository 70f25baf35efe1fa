// Stand-in for the AWS Android SDK's com.amazonaws.mobile.client.AWSMobileClient (the AWS sign-in
// service can't be reached here). No one ever signs in through it, so initialize reports the
// signed-out state to the callback.
package com.amazonaws.mobile.client;

import android.content.Context;

public class AWSMobileClient {
    private static AWSMobileClient instance;
    private UserState userState = UserState.SIGNED_OUT;

    public static synchronized AWSMobileClient getInstance() {
        if (instance == null) {
            instance = new AWSMobileClient();
        }
        return instance;
    }

    public void initialize(Context context, Callback<UserStateDetails> callback) {
        UserState state;
        synchronized (this) {
            state = userState;
        }
        callback.onResult(new UserStateDetails(state));
    }

    public synchronized void signOut() {
        userState = UserState.SIGNED_OUT;
    }
}
