/*
 * Abstract contract for authentication: setup with a callback, sign-in, password reset, user
 * lookup, ID tokens and sign-out.
 */
package com.prilavan.auth;

import app.api.ResultHolder;
import app.api.Session;

public abstract class AuthService {

    public abstract int initialize(AuthCallback callback);

    /**
     * Returns a status code; the id itself goes into resultHolder.
     */
    public abstract int fetchUserId(ResultHolder<String> resultHolder);

    public abstract int clearSession();

    public abstract int signIn(String username, String password);

    public abstract String sendPasswordReset(String email);

    public abstract void fetchIdToken(Session.TokenCallback callback);

    public abstract String getEmail();

    public abstract boolean isSignedIn();

    public abstract void signOut();
}
