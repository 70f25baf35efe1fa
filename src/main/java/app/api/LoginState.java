/*
 * Names the states a client's login can be in.
 */
package app.api;

public enum LoginState {
    OUT, IN, LOGING_IN, TEMP_INITIALIZE
}
