/*
 * Implements AuthService on Firebase Authentication with email and password. initialize must run
 * first: it stores the FirebaseAuth singleton and the AuthCallback that asynchronous results go
 * to, and clearSession drops both again. signIn, sendPasswordReset and fetchIdToken start Firebase
 * Tasks and return at once. Their listeners read the fields only when the task completes, so state
 * changed in between affects them. Each public method wraps its body in a catch of Throwable that
 * logs through AppGlobals.
 */
package com.prilavan.auth;

import app.api.ResultHolder;
import app.api.Session;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.MainScreenController;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

public class FirebaseAuthService extends AuthService {

    /**
     * Null until initialize runs and again after clearSession; only getEmail checks it, and the
     * other methods reach their catch blocks when it is null.
     */
    private FirebaseAuth firebaseAuth;
    /**
     * Target of onSignInResult and onSignedOut; the listeners read it when their task completes,
     * not when the request starts.
     */
    private AuthCallback callback = null;

    @Override
    public int clearSession() {
        // Only drops the references and does not call FirebaseAuth.signOut, so Firebase's own
        // signed-in user stays as it was; the method always returns 0.
        try {
            this.callback = null;
            this.firebaseAuth = null;
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return 0;
    }

    @Override
    public int fetchUserId(ResultHolder<String> resultHolder) {
        int code = 0;
        try {
            FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
            // 40 means no user is signed in
            if (firebaseUser == null) {
                code = 40;
            }
            // Reached only with a user, giving 0 and the uid in resultHolder; with no user the
            // holder is left untouched.
            if (code == 0) {
                resultHolder.value = firebaseUser.getUid();
            }
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return code;
    }

    @Override
    public int initialize(AuthCallback callback) {
        try {
            // Calling initialize again swaps in the new callback; FirebaseAuth.getInstance returns
            // the same default instance each time.
            firebaseAuth = FirebaseAuth.getInstance();
            this.callback = callback;
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return 0;
    }

    @Override
    public int signIn(String email, String password) {
        try {
            // Returns 0 as soon as the task is started; the outcome arrives only through
            // callback.onSignInResult when the task completes.
            Task<AuthResult> task = firebaseAuth.signInWithEmailAndPassword(email, password);
            task.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    boolean success = task.isSuccessful();
                    Exception exception = null;
                    if (!success) {
                        exception = task.getException();
                        AppGlobals.log("Authentications signIn failed");
                        if (exception != null) {
                            AppGlobals.log(exception.getMessage());
                        }
                    }
                    // If clearSession runs before completion, no result is reported, though a
                    // failure is still logged.
                    if (callback != null) {
                        // Success reports (true, ""); a failure with an exception reports (false,
                        // its localized message), and a failure without one reports (false, "").
                        String text = exception == null ? "" : exception.getLocalizedMessage();
                        callback.onSignInResult(success, text);
                    }
                }
            });
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return 0;
    }

    /**
     * The request completes later: the activity then shows the confirmation text, or the
     * exception's message, which can be null. Returns null, or the message of a failure to send.
     */
    @Override
    public String sendPasswordReset(String email) {
        String text = null;
        try {
            Task<Void> task = firebaseAuth.sendPasswordResetEmail(email);
            // The activity is captured now, so the later toast goes to the activity registered at
            // request time; this assignment requires AppGlobals' MainActivity to be a
            // MainScreenController.
            final MainScreenController activity = AppGlobals.getInstance().getActivity();
            task.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> done) {
                    try {
                        Exception exception = done.getException();
                        activity.showToast(exception == null ? "Please check your mail" : exception.getMessage());
                    }
                    catch (Throwable tr) {
                        AppGlobals.logError(tr);
                    }
                }
            });
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
            // Non-null only when starting the request throws, for example before initialize has
            // run; the mail outcome itself never reaches the return value.
            text = e.getMessage();
        }
        return text;
    }

    @Override
    public void fetchIdToken(Session.TokenCallback tokenCallback) {
        int code = 0;
        try {
            FirebaseUser firebaseUser = this.firebaseAuth.getCurrentUser();
            if (firebaseUser == null) {
                // With no user, onToken(null) is called at once and code 40 keeps the token
                // request from starting.
                code = 40;
                tokenCallback.onToken(null);
            }
            if (code == 0) {
                // Passing true asks Firebase to refresh the token from the server instead of
                // returning a cached one.
                Task<GetTokenResult> tokenTask = firebaseUser.getIdToken(true);
                tokenTask.addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(Task<GetTokenResult> completed) {
                        try {
                            if (!completed.isSuccessful()) {
                                AppGlobals.logError(completed.getException());
                                tokenCallback.onToken(null);
                            }
                            else {
                                String idToken = completed.getResult().getToken();
                                tokenCallback.onToken(idToken);
                            }
                        }
                        catch (Throwable tr) {
                            AppGlobals.logError(tr);
                        }
                    }
                });
                // The completion listener reports the null token. This one signs out, as signOut
                // does, and reports onSignedOut only when the user is no longer valid, not on a
                // transient error such as a network failure. A null callback after clearSession
                // throws here only after the sign-out step has already run.
                tokenTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        try {
                            AppGlobals.log(exception.getMessage());
                            if (exception instanceof FirebaseAuthInvalidUserException) {
                                firebaseAuth.signOut();
                                callback.onSignedOut();
                            }
                        }
                        catch (Throwable tr) {
                            AppGlobals.logError(tr);
                        }
                    }
                });
            }
        }
        catch (Throwable e) {
            // A throw while starting the request, such as with firebaseAuth null, still answers
            // the caller with a null token.
            AppGlobals.log(e.getMessage());
            tokenCallback.onToken(null);
        }
    }

    @Override
    public String getEmail() {
        // Stays "" when the service is not initialized or nobody is signed in.
        String email = "";
        try {
            if (this.firebaseAuth != null) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    email = user.getEmail();
                }
            }
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return email;
    }

    @Override
    public boolean isSignedIn() {
        boolean result = false;
        try {
            FirebaseUser user = this.firebaseAuth.getCurrentUser();
            // Any throw, including a call before initialize, leaves the result false.
            result = user != null;
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return result;
    }

    @Override
    public void signOut() {
        try {
            // Unlike the invalid-user path in fetchIdToken, this does not notify
            // callback.onSignedOut.
            this.firebaseAuth.signOut();
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }
}
