package app.api;

/**
 * The signed-in user as the client sees it. fetchIdToken hands the current ID token to the
 * callback, possibly on another thread, or null when there is none.
 */
public interface Session {
    boolean isLoggedIn();

    String getUserKey();

    void fetchIdToken(TokenCallback callback);

    interface TokenCallback {
        void onToken(String idToken);
    }
}
