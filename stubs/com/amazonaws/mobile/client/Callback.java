// Stand-in for the AWS Android SDK's com.amazonaws.mobile.client.Callback.
package com.amazonaws.mobile.client;

public interface Callback<R> {
    void onResult(R result);

    void onError(Exception e);
}
