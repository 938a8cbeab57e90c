/*
 * Client for one HTTPS backend endpoint that exchanges JSON: each operation POSTs a JSON body to
 * the project URL with an action query parameter and parses the reply as an object or array. The
 * constructor's URL checks guarantee that appending ?action= yields a well-formed request URL. Any
 * non-2xx status is raised as HttpFailure carrying the code, which AlertAccount and AlertJob use
 * to decide between refreshing, clearing and propagating. Calls made on a user's behalf send the
 * access token in a custom header.
 */
package bd.folafolkhujun.live;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BackendApi {
    /**
     * An IOException subtype, so it passes through every method's throws clause while still
     * exposing status for callers to branch on.
     */
    static final class HttpFailure extends IOException {
        final int status;

        HttpFailure(int status) {
            super("Request failed: " + status);
            this.status = status;
        }
    }

    /**
     * Trimmed URL, also stored as project to bind a saved session to this backend.
     */
    final String projectUrl;

    BackendApi(String url) {
        // A null url throws NullPointerException here, which this constructor does not catch.
        projectUrl = url.trim();
        try {
            URL value = new URL(projectUrl);
            // Requires https, a host, and a path ending in /api/index.php, with no user info,
            // query or fragment, since post appends its own query string.
            if (!"https".equals(value.getProtocol())
                    || value.getHost().isEmpty()
                    || !value.getPath().endsWith("/api/index.php")
                    || value.getUserInfo() != null
                    || value.getQuery() != null
                    || value.getRef() != null) {
                throw new IllegalArgumentException("Invalid Folafoll API URL");
            }
        } catch (MalformedURLException failure) {
            throw new IllegalArgumentException("Invalid Folafoll API URL", failure);
        }
    }

    /**
     * Fetches pages of 100 rows by offset until a short page arrives. With 250 rows it asks for
     * offsets 0, 100 and 200, gets 50 on the third page and returns. If every page through offset
     * 9900 is full, the loop ends and throws.
     */
    JSONArray catalog() throws IOException, JSONException {
        final int maxRows = 10000;
        final int pageSize = 100;
        JSONArray all = new JSONArray();
        for (int offset = 0; offset < maxRows; offset += pageSize) {
            JSONArray part = new JSONArray(post(
                    "catalog",
                    new JSONObject().put("p_offset", offset),
                    null));
            for (int index = 0; index < part.length(); index++) {
                all.put(part.getJSONObject(index));
            }
            if (part.length() < pageSize) return all;
        }
        throw new IOException("Catalog exceeds the supported size");
    }

    JSONObject lookup(String release, String roll) throws IOException, JSONException {
        return new JSONObject(post(
                "lookup",
                new JSONObject()
                        .put("p_release_id", release)
                        .put("p_roll", roll),
                null));
    }

    /**
     * Sends create_user true; any response body is discarded.
     */
    void requestCode(String email) throws IOException, JSONException {
        post("request_code",
                new JSONObject().put("email", email).put("create_user", true),
                null);
    }

    JSONObject verifyCode(String email, String token) throws IOException, JSONException {
        return new JSONObject(post(
                "verify_code",
                new JSONObject()
                        .put("email", email)
                        .put("token", token)
                        .put("type", "email"),
                null));
    }

    /**
     * The returned JSON is what AlertAccount.save expects.
     */
    JSONObject refreshSession(String refreshToken) throws IOException, JSONException {
        return new JSONObject(post(
                "refresh",
                new JSONObject().put("refresh_token", refreshToken),
                null));
    }

    void logout(String accessToken) throws IOException, JSONException {
        post("logout", new JSONObject(), accessToken);
    }

    /**
     * With enabled null the body is empty and jobType is not sent; otherwise both fields are set.
     */
    JSONObject notificationPreference(
            String accessToken, String jobType, Boolean enabled)
            throws IOException, JSONException {
        JSONObject body = new JSONObject();
        if (enabled != null) {
            body.put("p_job_type", jobType).put("p_enabled", enabled);
        }
        return new JSONObject(post("preferences", body, accessToken));
    }

    /**
     * Succeeds only when the reply has deleted true. A 204 yields an empty string, which fails to
     * parse and throws JSONException.
     */
    void deleteAccount(String accessToken) throws IOException, JSONException {
        JSONObject result = new JSONObject(post(
                "delete_account", new JSONObject(), accessToken));
        if (!result.optBoolean("deleted")) {
            throw new IOException("Account deletion failed");
        }
    }

    JSONArray alerts(String accessToken) throws IOException, JSONException {
        return new JSONArray(post("alerts", new JSONObject(), accessToken));
    }

    private String post(String action, JSONObject body, String accessToken)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(projectUrl + "?action=" + action).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Redirects are not followed, so a 3xx reaches the status check as an HttpFailure.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(10_000);
            connection.setDoOutput(true);
            if (accessToken != null) {
                connection.setRequestProperty("X-Folafoll-Session", accessToken);
            }
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // The body length is known, so it is streamed with a fixed Content-Length.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }

            int status = connection.getResponseCode();
            if (status < HttpURLConnection.HTTP_OK
                    || status >= HttpURLConnection.HTTP_MULT_CHOICE) {
                throw new HttpFailure(status);
            }
            // Callers that parse the result would throw on this empty string; requestCode and
            // logout ignore it.
            if (status == HttpURLConnection.HTTP_NO_CONTENT) return "";

            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // Caps every response at 2,000,000 bytes, whatever the action. The check runs
                    // before writing, so the buffer never grows past the cap.
                    if (output.size() + read > 2_000_000) {
                        throw new IOException("Catalog response too large");
                    }
                    output.write(buffer, 0, read);
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on every path, including HttpFailure and size-limit failures.
            connection.disconnect();
        }
    }
}
