/*
 * Callbacks a login presenter uses to read entered credentials and to update the screen: errors,
 * loading indicator, field enablement, saved credentials and version text.
 */
package com.prilavan.login;

import com.prilavan.globals.PlaybackControl;

public interface LoginView extends PlaybackControl {
    boolean shouldRemember();
    void showServerError(String error);
    void showEmptyPasswordError();
    void setCredentials(String name, String password);
    void setVersion(String version);
    void showEmptyUserNameError();
    void setLoading(boolean value);
    String getUserName();
    String getPassword();
    void setFieldsEnabled(boolean value);
}
