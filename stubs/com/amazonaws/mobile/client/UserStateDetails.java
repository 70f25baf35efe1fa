// Stand-in for the AWS Android SDK's com.amazonaws.mobile.client.UserStateDetails.
package com.amazonaws.mobile.client;

public class UserStateDetails {
    private final UserState userState;

    UserStateDetails(UserState userState) {
        this.userState = userState;
    }

    public UserState getUserState() {
        return userState;
    }
}
