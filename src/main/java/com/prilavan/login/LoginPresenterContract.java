/*
 * Actions a login view sends its presenter, plus count from Countable.
 */
package com.prilavan.login;

import com.prilavan.globals.Countable;

public interface LoginPresenterContract extends Countable {
    void attemptLogin();
    int handleError(String error);
    void requestPasswordReset(String userName);
    void onPresenterPause();
}
