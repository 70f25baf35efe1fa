/*
 * Single-method callback receiving an HttpError, a status code and response text.
 */
package app.api;

public interface HttpCallback {
    void onResponse(HttpError error, int status, String response);
}
