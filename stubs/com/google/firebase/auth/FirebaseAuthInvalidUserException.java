// Stand-in for Firebase Authentication's com.google.firebase.auth.FirebaseAuthInvalidUserException:
// the user's account can no longer be used (deleted, disabled, or its sign-in revoked).
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends Exception {
    private final String errorCode;

    public FirebaseAuthInvalidUserException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
