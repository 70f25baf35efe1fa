/*
 * Runs the login screen as the LoginView of a LoginPresenter created in onCreate. Views are looked
 * up in onViewCreated and click listeners attached in onResume; onClick sends login and
 * password-reset requests to the presenter or opens the EULA dialog. The presenter reads the
 * fields through getUserName and getPassword and drives the screen back through setCredentials,
 * setVersion, setLoading, setFieldsEnabled and the error methods. count() passes through to the
 * presenter's count, which fills the fields once and syncs the progress bar with the login state.
 * Most view updates catch Throwable and log it instead of throwing.
 */
package com.prilavan.login;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;

public class LoginFragment extends Fragment implements LoginView, View.OnClickListener {
    private ProgressBar progressBar;
    private View loginButton;
    private TextView serverErrorText;
    private EditText userNameField;
    private EditText passwordField;
    private TextView versionText;
    private TextView eulaText;
    private TextView forgotPasswordText;
    /**
     * Only a LoginPresenter is assigned here, and getCurrentItem hands it out.
     */
    private LoginPresenterContract presenter;

    /**
     * Returns the pixel size of the default display from getActivity()'s window manager as {width, height}.
     */
    private int[] getScreenSize() {
        DisplayMetrics dimension = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dimension);
        return new int[] {dimension.widthPixels, dimension.heightPixels};
    }

    /**
     * Returns the field's text, or "" when the field is null or reading it throws; the presenter
     * then reports that value as an empty-field error.
     */
    private String readText(EditText field) {
        String v = "";
        try {
            v = field.getText().toString();
        } catch (Throwable cause) {
            AppGlobals.logError(cause);
        }
        return v;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_login, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // count(), onStop and onClick all dereference presenter, so they rely on onCreate having run first.
        presenter = new LoginPresenter(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Click listeners are attached in onResume, not here. onClick assumes these fields were found.
        try {
            loginButton = view.findViewById(R.id.buttonLogin);
            progressBar = view.findViewById(R.id.progressBarLoginLoading);
            versionText = view.findViewById(R.id.textViewLoginVersion);
            eulaText = view.findViewById(R.id.TextViewEula);
            forgotPasswordText = view.findViewById(R.id.textViewForgotPassword);
            serverErrorText = view.findViewById(R.id.textViewLoginServerError);
            userNameField = view.findViewById(R.id.editTextUserName);
            passwordField = view.findViewById(R.id.editTextUserPassword);
        } catch (Throwable cause) {
            AppGlobals.logError(cause);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Dispatches on the clicked view's id; an id that matches no case does nothing.
            switch (v.getId()) {
                case R.id.buttonLogin:
                    presenter.attemptLogin();
                    break;
                case R.id.textViewForgotPassword:
                    // Reads the field directly rather than through readText, so a null field
                    // throws here and is logged by the outer catch.
                    String userName = userNameField.getText().toString();
                    // A blank name flags the field with the required-field message and sends no
                    // reset request.
                    if (userName.isEmpty()) {
                        userNameField.setError(getString(R.string.require_field_msg));
                    } else {
                        presenter.requestPasswordReset(userName);
                    }
                    break;
                case R.id.TextViewEula:
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_eula, null);
                    WebView eula = layout.findViewById(R.id.webViewEula);
                    // These params are replaced a few lines down once the screen size is known.
                    eula.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0));
                    int[] screenSize = getScreenSize();
                    // The WebView is sized to 80% of screen width and 85% of screen height,
                    // truncated to int; on a 1080x1920 screen that gives 864x1632.
                    int width = (int)(screenSize[0] * 0.8d);
                    int height = (int)(screenSize[1] * 0.85d);
                    eula.setMinimumHeight(height);
                    eula.setMinimumWidth(width);
                    eula.setLayoutParams(new LinearLayout.LayoutParams(width,height));
                    eula.loadUrl("file:///android_asset/EULA.html");
                    AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.title_eula).setView(layout).create();
                    // Gravity is set after show(), once the dialog's window exists; getWindow() is
                    // still checked for null.
                    dialog.show();
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setGravity(Gravity.CENTER);
                    }
            }
        } catch (Throwable error) {
            AppGlobals.logError(error);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Listeners are set again on each resume, which replaces rather than adds; a null view
            // from a failed lookup throws here and is logged, leaving the listeners after it
            // unset.
            loginButton.setOnClickListener(this);
            forgotPasswordText.setOnClickListener(this);
            eulaText.setOnClickListener(this);
        } catch (Throwable error) {
            AppGlobals.logError(error);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.onPresenterPause();
    }

    @Override
    public boolean shouldRemember() {
        // Always false, so the presenter's signIn call always gets false as its third argument.
        return false;
    }

    @Override
    public void showServerError(String message) {
        try {
            // The text is replaced on every call, but the flicker animation plays only when the
            // view was not already shown, so repeated errors update without flickering again.
            serverErrorText.setText(message);
            if (!serverErrorText.isShown()) {
                serverErrorText.setVisibility(View.VISIBLE);
                Animation flicker = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_flicker);
                serverErrorText.startAnimation(flicker);
            }
        } catch (Throwable error) {
            AppGlobals.logError(error);
        }
    }

    @Override
    public void showEmptyPasswordError() {
        try {
            String message = getString(R.string.cant_be_empty);
            passwordField.setError(message);
        } catch (Throwable error) {
            AppGlobals.logError(error);
        }
    }

    @Override
    public void setCredentials(String userName, String password) {
        try {
            userNameField.setText(userName);
            passwordField.setText(password);
        } catch (Throwable error) {
            AppGlobals.logError(error);
        }
    }

    @Override
    public void setVersion(String version) {
        // Unlike the other setters this has no catch; populateFields catches the throw and leaves
        // initialized false, so the next count() tries to fill the fields again.
        versionText.setText(version);
    }


    @Override
    public void showEmptyUserNameError() {
        try {
            String message = getString(R.string.cant_be_empty);
            userNameField.setError(message);
        } catch (Throwable error) {
            AppGlobals.logError(error);
        }
    }

    @Override
    public void setLoading(boolean value) {
        // GONE rather than INVISIBLE, so the bar gives up its layout space while idle.
        int state = value ? ProgressBar.VISIBLE : ProgressBar.GONE;
        try {
            progressBar.setVisibility(state);
        } catch (Throwable error) {
            AppGlobals.logError(error);
        }
    }


    @Override
    public void stop() {}

    @Override
    public String getUserName() {
        return readText(userNameField);
    }

    @Override
    public String getPassword() {
        return readText(passwordField);
    }

    @Override
    public int count() {
        // 39 is returned when the presenter call throws, including when presenter is null;
        // otherwise the presenter's value, 0 or 39, passes through.
        int r = 39;
        try {
            r = presenter.count();
        } catch (Throwable cause) {
        }
        return r;
    }

    @Override
    public void setFieldsEnabled(boolean value) {
        try {
            // Fields are toggled in this order; a throw on one leaves the ones after it unchanged.
            forgotPasswordText.setEnabled(value);
            userNameField.setEnabled(value);
            passwordField.setEnabled(value);
            loginButton.setEnabled(value);
        } catch (Throwable error) {
            AppGlobals.logError(error);
        }
    }


    @Override
    public void selectIndex(int index, boolean t, boolean  raiseEvents) {
        // not needed here.
    }


    @Override
    public boolean isPlaying() {
        // Delegates to isVisible(). handleBack always reports true.
        return isVisible();
    }

    @Override
    public boolean handleBack() {
        return true;
    }

    @Override
    public void selectName(String name, boolean t, boolean  raiseEvents) {
        // not needed here.
    }

    @Override
    public Object getCurrentItem() {
        return presenter;
    }
}
