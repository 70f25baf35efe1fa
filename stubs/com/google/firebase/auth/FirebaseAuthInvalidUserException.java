// Stand-in for Firebase Authentication's com.google.firebase.auth.FirebaseAuthInvalidUserException:
// the user's account can no longer be used (deleted, disabled, or its sign-in revoked).
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends Exception {
    public FirebaseAuthInvalidUserException(String errorCode, String message) {
        super(message);
    }
}
