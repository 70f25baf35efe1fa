// Stand-in for the AWS Android SDK's com.amazonaws.mobile.client.UserState (the values the app
// names).
package com.amazonaws.mobile.client;

public enum UserState {
    SIGNED_IN,
    SIGNED_OUT
}
