/*
 * Drives the login screen. A good sign-in opens the map, while empty fields and a wrong password
 * are refused with field errors or a server message. The forgotten-password link needs a user name
 * and shows the server's answer in a toast. A token refresh that fails offline must leave the user
 * signed in. The licence link must open a dialog with a web view. Each test waits for the screen
 * or state it needs before it acts.
 */
package com.prilavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    @Test
    public void signInShowsTheMap() {
        signIn("installer@example.com", "install123");
        waitFor("the map", () -> shown(R.id.mapView) && !shown(R.id.buttonLogin));
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreRefused() {
        waitFor("the login screen", () -> shown(R.id.buttonLogin));
        // With both fields empty, the error is expected on the user name field, and the password's
        // error is checked only after a name is typed.
        click(R.id.buttonLogin);
        String cantBeEmpty = activity.getString(R.string.cant_be_empty);
        assertEquals(cantBeEmpty, ((EditText) view(R.id.editTextUserName)).getError().toString());

        type(R.id.editTextUserName, "installer@example.com");
        click(R.id.buttonLogin);
        assertEquals(cantBeEmpty, ((EditText) view(R.id.editTextUserPassword)).getError().toString());

        type(R.id.editTextUserPassword, "wrong");
        // A wrong password gets past the field checks, so the refusal comes back from the sign-in
        // request and shows in the server error text while the login button stays.
        click(R.id.buttonLogin);
        TextView error = view(R.id.textViewLoginServerError);
        waitFor("the sign-in error", () -> error.isShown() && error.getText().length() > 0);
        assertTrue(shown(R.id.buttonLogin));
        assertFalse(shown(R.id.mapView));
    }

    @Test
    public void resetPasswordNeedsAUserAndReportsTheRequest() {
        waitFor("the login screen", () -> shown(R.id.buttonLogin));
        // The reset link reports an empty name with a different message resource from the login
        // button's.
        click(R.id.textViewForgotPassword);
        assertEquals(activity.getString(R.string.require_field_msg), ((EditText) view(R.id.editTextUserName)).getError().toString());

        type(R.id.editTextUserName, "installer@example.com");
        click(R.id.textViewForgotPassword);
        waitFor("the reset message", () -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void resetPasswordForAnUnknownAddressShowsTheServersAnswer() {
        waitFor("the login screen", () -> shown(R.id.buttonLogin));
        type(R.id.editTextUserName, "nobody@example.com");
        click(R.id.textViewForgotPassword);
        // The test first waits for any toast at all and only then compares its text with the
        // server's answer for an unknown address.
        waitFor("the reset message", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No account has this e-mail address.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTokenRefreshFailingForWantOfNetworkKeepsTheUserSignedIn() {
        // The property makes the token request fail for want of network, and the finally block
        // clears it so that later tests are not run offline.
        System.setProperty("firebase.offline", "true");
        try {
            signIn("installer@example.com", "install123");
            waitFor("the map", () -> shown(R.id.mapView) && !shown(R.id.buttonLogin));
            // The project list is fetched at once after the sign-in, with a token that can't be had.
            waitFor("the failed token refresh", () -> ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("A network error")));
            // Two more seconds of main-looper time let any reaction to the failed refresh run
            // before the map and login button are checked again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(shown(R.id.mapView));
            assertFalse(shown(R.id.buttonLogin));
        } finally {
            System.clearProperty("firebase.offline");
        }
    }

    @Test
    public void eulaOpensInADialog() {
        waitFor("the login screen", () -> shown(R.id.buttonLogin));
        click(R.id.TextViewEula);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        WebView eula = dialog.findViewById(R.id.webViewEula);
        // The licence is loaded from the app's bundled assets, not from the network.
        assertEquals("file:///android_asset/EULA.html", shadowOf(eula).getLastLoadedUrl());
    }
}
