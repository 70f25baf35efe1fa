// Stand-in for Firebase Authentication's com.google.firebase.auth.FirebaseAuth (the sign-in
// service can't be had here). Accounts come from the class-path resource /accounts.json, a JSON
// array of {"email","password","uid","name"}, shared with the AQS server stand-in's seed.
// Calls return real play-services Tasks; all but sendPasswordResetEmail complete at once.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Keeps one in-process instance that checks e-mail and password against /accounts.json, and unlike
 * Firebase, sign-in succeeds or fails at once.
 */
public class FirebaseAuth {
    private static FirebaseAuth instance;
    /**
     * Held only in memory, so a restart loses it, whereas Firebase keeps the signed-in user across
     * restarts.
     */
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Preconditions.checkNotEmpty(email);
        Preconditions.checkNotEmpty(password);
        try {
            JSONObject account = findAccount(email);
            if (account == null) {
                // Failures here are plain Exceptions, not the FirebaseAuthException subclasses
                // Firebase reports.
                return Tasks.forException(new Exception("No account has this e-mail address."));
            }
            if (!account.getString("password").equals(password)) {
                return Tasks.forException(new Exception("Wrong password for this account."));
            }
            final FirebaseUser user = new FirebaseUser(this, account.getString("uid"), account.getString("email"));
            synchronized (this) {
                currentUser = user;
            }
            return Tasks.<AuthResult>forResult(new AuthResult() {
                @Override
                public FirebaseUser getUser() {
                    return user;
                }
            });
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** The mail goes out through the server, so the Task completes later, on the main looper. */
    public Task<Void> sendPasswordResetEmail(final String email) {
        Preconditions.checkNotEmpty(email);
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // No mail is sent, and only an unknown address fails the Task.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (findAccount(email) == null) {
                    source.setException(new Exception("No account has this e-mail address."));
                } else {
                    source.setResult(null);
                }
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private static JSONObject findAccount(String email) throws Exception {
        InputStream in = FirebaseAuth.class.getResourceAsStream("/accounts.json");
        if (in == null) {
            throw new Exception("No account data (/accounts.json) on the class path");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
            }
        } finally {
            in.close();
        }
        JSONArray accounts = new JSONArray(out.toString("UTF-8"));
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("email").equalsIgnoreCase(email.trim())) {
                return account;
            }
        }
        return null;
    }
}
