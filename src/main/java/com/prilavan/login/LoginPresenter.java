/*
 * Validates the credentials a LoginView holds before signing in through the ProjectHost from
 * AppGlobals, forwards password-reset requests and reports server errors back to the view. count()
 * fills the view's credentials and version on its first successful run and, on each call, shows or
 * hides loading according to the host's login state.
 */
package com.prilavan.login;

import app.api.LoginState;

import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.ProjectHost;

public class LoginPresenter implements LoginPresenterContract {
    private LoginView view;
    /**
     * Becomes true only after populateFields completes without throwing; until then each count()
     * call runs it again.
     */
    private boolean initialized = false;

    public LoginPresenter ( LoginView view) {
        this.view = view;
    }

    @Override
    public void onPresenterPause() {
    }

    @Override
    public void attemptLogin() {
        try {
            String user = view.getUserName();
            String pass = view.getPassword();
            boolean valid = true;
            // A missing user name is reported alone, and the password is checked only once the
            // name is filled: for user "" and pass "" only the name error shows, for "a" and ""
            // only the password error, and for "a" and "b" signIn runs.
            if (user == null || user.isEmpty()) {
                view.showEmptyUserNameError();
                valid = false;
            }
            if (valid && (pass == null || pass.isEmpty())) {
                view.showEmptyPasswordError();
            } else {
                if (valid) {
                    ProjectHost model = AppGlobals.getInstance().getLogger();
                    model.signIn(user, pass, view.shouldRemember());
                }
            }
        } catch (Throwable error) {
            AppGlobals.logError(error);
        }
    }

    public void populateFields() {
        ProjectHost model = AppGlobals.getInstance().getLogger();
        try {
            String name = model.getUserName();
            String password = model.getPassword();
            view.setCredentials(name, password);
            view.setVersion("v" + model.getVersion());
            initialized = true;
        } catch (Throwable error) {
            AppGlobals.logError(error);
        }
    }

    @Override
    public int handleError(String error) {
        int i = 0;
        try {
            view.setFieldsEnabled(true);
            view.showServerError(error);
            // 0 means the error reached the view; 39 is returned when updating the view threw.
            i = 0;
        } catch (Throwable cause) {
            AppGlobals.logError(cause);
            i = 39;
        }
        return i;
    }

    @Override
    public void requestPasswordReset(String name) {
        try {
            ProjectHost model = AppGlobals.getInstance().getLogger();
            model.sendPasswordReset(name);
        } catch (Throwable error) {
            AppGlobals.logError(error);
        }
    }

    @Override
    public int count() {
        int i = 0;
        try {
            ProjectHost model = AppGlobals.getInstance().getLogger();
            // With no host nothing is updated and 0 is returned.
            if (model != null) {
                if (!initialized) {
                    populateFields();
                }
                LoginState status = model.getLoginState();
                switch (status) {
                    case LOGING_IN:
                        view.setLoading(true);
                        break;
                    default:
                        view.setLoading(false);
                }
            }
        } catch (Throwable cause) {
            i = 39;
        }
        return i;
    }
}
