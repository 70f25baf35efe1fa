package app.api;

/**
 * Why a request failed: TIME_OUT when the connection or read timed out, FORBIDDEN for HTTP 403,
 * CONNECTION_ERROR for any other failure or non-2xx answer.
 */
public enum HttpError {
    TIME_OUT, FORBIDDEN, CONNECTION_ERROR
}
