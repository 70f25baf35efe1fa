// Stand-in for Firebase Authentication's com.google.firebase.auth.FirebaseUser: a signed-in
// account of the FirebaseAuth stand-in. Its ID token is "<uid>.<issue time millis>", which the AQS
// server stand-in accepts when the part before the first '.' is a known uid.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private final String email;

    FirebaseUser(FirebaseAuth auth, String uid, String email) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Every call issues a new token, so forceRefresh makes no difference here. With the system
     * property firebase.offline set to true, the token server can't be reached.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (auth.getCurrentUser() != this) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "Not signed in: no token for this user."));
        }
        if (Boolean.getBoolean("firebase.offline")) {
            return Tasks.forException(new Exception("A network error (such as timeout, interrupted connection or unreachable host) has occurred."));
        }
        return Tasks.forResult(new GetTokenResult(uid + "." + System.currentTimeMillis()));
    }
}
