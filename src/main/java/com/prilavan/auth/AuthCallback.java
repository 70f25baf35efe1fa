/*
 * Receives asynchronous sign-in outcomes and sign-outs reported by the authentication service.
 */
package com.prilavan.auth;

public interface AuthCallback {
    void onSignInResult(boolean success, String message);
    public void onSignedOut();
}
