// Stand-in for the AWS Android SDK's com.amazonaws.auth.CognitoCachingCredentialsProvider (Cognito
// can't be reached here). It only keeps the identity pool and region it is built with.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    private final Context context;
    private final String identityPoolId;
    private final Regions region;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.context = context;
        this.identityPoolId = identityPoolId;
        this.region = region;
    }
}
