/*
 * Requests go from get, post or put to send, which reads the current session, waits for its ID
 * token when there is one, and then queues execute on the pool; execute encodes the URL, writes
 * any body, sorts the status into an HttpError and hands error, status and body to the callback.
 * The volatile session is the only mutable state, so setSession affects only requests sent after
 * it.
 */
package app.api;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asynchronous HTTP over HttpURLConnection. Each request runs on a background thread, and so does
 * its callback: error null with the body on a 2xx answer, else TIME_OUT, FORBIDDEN (403) or
 * CONNECTION_ERROR with the status (0 when there was none) and any body. Bodies are JSON. The
 * session's ID token goes out as "Authorization: Bearer <token>". Callers pass URLs with raw path
 * segments and raw query values; they are percent-encoded here, keeping "/" between segments and
 * "&" and "=" between query parameters, and a segment's existing %XX escapes.
 */
public class HttpClient {

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * Daemon threads let the process exit while requests are pending; the cached pool adds a
     * thread whenever every existing one is busy.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "HttpClient");
        thread.setDaemon(true);
        return thread;
    });

    private volatile Session session = null;

    public void setSession(Session session) {
        this.session = session;
    }

    public void get(String url, HttpCallback callback) {
        send("GET", url, null, callback);
    }

    public void post(String url, String jsonBody, HttpCallback callback) {
        send("POST", url, jsonBody, callback);
    }

    public void put(String url, String jsonBody, HttpCallback callback) {
        send("PUT", url, jsonBody, callback);
    }

    private void send(final String method, final String url, final String body, final HttpCallback callback) {
        // Reads the volatile field once, so a concurrent setSession can't change it between the
        // null check and its use.
        Session current = session;
        if (current == null) {
            executor.execute(() -> execute(method, url, body, null, callback));
        } else {
            // The request is queued only after the token arrives; a null token sends the request
            // without an Authorization header.
            current.fetchIdToken(token -> executor.execute(() -> execute(method, url, body, token, callback)));
        }
    }

    private void execute(String method, String url, String body, String token, HttpCallback callback) {
        HttpError error;
        int status = 0;
        String response = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(encodeUrl(url)).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Fixed-length mode sends a Content-Length header and streams the bytes instead of
                // buffering the whole body.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            status = connection.getResponseCode();
            // getInputStream throws for error codes, so the error stream is read from 400 up;
            // getErrorStream can return null, which gives an empty body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            response = in == null ? "" : readAll(in);
            if (status >= 200 && status < 300) {
                error = null;
            } else if (status == HttpURLConnection.HTTP_FORBIDDEN) {
                error = HttpError.FORBIDDEN;
            } else {
                error = HttpError.CONNECTION_ERROR;
            }
        } catch (SocketTimeoutException e) {
            // Caught before Throwable because a timeout is also an IOException; status keeps what
            // getResponseCode returned, or 0 if the timeout came before it.
            error = HttpError.TIME_OUT;
            response = e.toString();
        } catch (Throwable t) {
            error = HttpError.CONNECTION_ERROR;
            response = t.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        try {
            // An exception from the callback is logged so it doesn't end the pool thread silently.
            callback.onResponse(error, status, response);
        } catch (Throwable t) {
            ErrorLog.log(t);
        }
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Encodes the path and query of "scheme://authority/path?query". A "&" starts a new query
     * parameter only where a name and "=" follow, so a "&" inside a JSON value is encoded.
     */
    static String encodeUrl(String url) {
        int authority = url.indexOf("://");
        // Without "://" the search starts at 0; with no "/" after the authority the URL is
        // returned unchanged, so its query isn't encoded.
        int pathStart = url.indexOf('/', authority < 0 ? 0 : authority + 3);
        if (pathStart < 0) {
            return url;
        }
        int queryStart = url.indexOf('?', pathStart);
        String path = queryStart < 0 ? url.substring(pathStart) : url.substring(pathStart, queryStart);
        StringBuilder result = new StringBuilder(url.substring(0, pathStart));
        result.append(encode(path, "/!$&'()*,;=:@", true));
        if (queryStart >= 0) {
            // For "?filters=[{"v":"x&y"}]&page=2" the split is only before "page=", since "y" is
            // followed by a quote, giving "filters=%5B%7B%22v%22%3A%22x%26y%22%7D%5D&page=2".
            String[] params = url.substring(queryStart + 1).split("&(?=[A-Za-z_][A-Za-z0-9_]*=)");
            for (int i = 0; i < params.length; i++) {
                result.append(i == 0 ? '?' : '&');
                int eq = params[i].indexOf('=');
                if (eq < 0) {
                    // A parameter with no "=" is encoded whole, so any "=" later in a value stays
                    // after the first one.
                    result.append(encode(params[i], "", false));
                } else {
                    result.append(encode(params[i].substring(0, eq), "", false)).append('=')
                            .append(encode(params[i].substring(eq + 1), "", false));
                }
            }
        }
        return result.toString();
    }

    private static String encode(String text, String keep, boolean keepEscapes) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            // Masks the signed byte to 0..255; each byte of a multi-byte UTF-8 character is 0x80
            // or more, so "é" becomes "%C3%A9".
            int c = bytes[i] & 0xFF;
            boolean unreserved = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '.'
                    || c == '_' || c == '~';
            // The c < 0x80 check keeps high bytes from matching a character of keep.
            if (unreserved || (c < 0x80 && keep.indexOf(c) >= 0)) {
                out.append((char) c);
            } else if (c == '%' && keepEscapes && i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2])) {
                out.append('%');
            } else {
                // forDigit gives lowercase hex, so it is upper-cased to produce "%3A" rather than
                // "%3a".
                out.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
            }
        }
        return out.toString();
    }

    private static boolean isHex(byte b) {
        return Character.digit(b, 16) >= 0;
    }
}
