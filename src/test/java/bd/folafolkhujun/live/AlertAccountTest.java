/*
 * Robolectric tests of AlertAccount's session storage and AlertJob's delivery pass, run against an
 * HTTP handler whose answers the atomic fields control. route installs the handler before each
 * test. Refresh requests get refreshStatus and a new token fresh-N. Every other action gets the
 * feed only when the X-Folafoll-Session header matches accepted, and 401 otherwise. The tests save
 * sessions, change those fields, and then check what is stored, refreshed or posted.
 */
package bd.folafolkhujun.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The session store and the delivery pass, against a backend whose answers the test sets. */
@RunWith(RobolectricTestRunner.class)
public class AlertAccountTest extends WithBackend {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Status for refresh answers; refreshes counts them and numbers the tokens fresh-1, fresh-2
     * and so on.
     */
    private final AtomicInteger refreshStatus = new AtomicInteger(200);
    private final AtomicInteger refreshes = new AtomicInteger();
    /**
     * The only access token the handler accepts; honourRefresh decides whether a refresh also
     * makes its new token the accepted one.
     */
    private final AtomicReference<String> accepted = new AtomicReference<>("first");
    private final AtomicBoolean honourRefresh = new AtomicBoolean(true);
    private final AtomicReference<JSONArray> feed = new AtomicReference<>(new JSONArray());
    private BackendApi api;

    @Before
    public void route() {
        backend.http.createContext("/set/api/index.php", exchange -> {
            // The action is everything after "action=" in the query, so the handler expects that
            // to be the only parameter.
            String action = exchange.getRequestURI().getQuery().substring("action=".length());
            String body = "{}";
            int status = 200;
            if (action.equals("refresh")) {
                status = refreshStatus.get();
                String token = "fresh-" + refreshes.incrementAndGet();
                if (honourRefresh.get()) accepted.set(token);
                try {
                    body = session(token, "account-1", 3600).toString();
                } catch (JSONException failure) {
                    throw new IOException(failure);
                }
            } else if (!accepted.get().equals(exchange.getRequestHeaders().getFirst("X-Folafoll-Session"))) {
                status = 401;
            } else {
                body = feed.get().toString();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        api = new BackendApi(backend.origin() + "/set/api/index.php");
        // Stores this backend's project URL as the app's catalog connection.
        app.getSharedPreferences("catalog_connection", Context.MODE_PRIVATE).edit()
                .putString("url", api.projectUrl).commit();
    }

    /**
     * Builds a sign-in answer; expiresIn is in seconds, and the refresh token is derived from the
     * access token.
     */
    private static JSONObject session(String token, String account, long expiresIn) throws JSONException {
        return new JSONObject().put("access_token", token).put("refresh_token", "refresh-" + token)
                .put("expires_in", expiresIn).put("user", new JSONObject().put("id", account).put("email", "a@example.com"));
    }

    @Test
    public void sessionsAreTiedToTheirBackendAndRefreshSixtySecondsEarly() throws Exception {
        AlertAccount.save(app, api, session("first", "account-1", 120));
        // A session saved for api is not returned for a BackendApi with a different URL.
        assertNull(AlertAccount.stored(app, new BackendApi(backend.apiUrl())));
        // 120 s left is more than the 60 s margin, so the token is used as it is; with 60 s left
        // it is refreshed to fresh-1 and the new token is stored.
        assertEquals("first", AlertAccount.validSession(app, api).accessToken);
        assertEquals(0, refreshes.get());
        AlertAccount.save(app, api, session("first", "account-1", 60));
        assertEquals("fresh-1", AlertAccount.validSession(app, api).accessToken);
        assertEquals("fresh-1", AlertAccount.stored(app, api).accessToken);
    }

    @Test
    public void rejectedRefreshClearsTheSessionOtherFailuresKeepIt() throws Exception {
        AlertAccount.Session session = AlertAccount.save(app, api, session("first", "account-1", 3600));
        // A 500 throws and keeps the stored session, while 400, 401 and 403 return null and clear
        // it.
        refreshStatus.set(500);
        assertEquals(500, assertThrows(BackendApi.HttpFailure.class,
                () -> AlertAccount.refresh(app, api, session)).status);
        assertNotNull(AlertAccount.stored(app, api));
        for (int status : new int[]{400, 401, 403}) {
            AlertAccount.save(app, api, session("first", "account-1", 3600));
            refreshStatus.set(status);
            assertNull(AlertAccount.refresh(app, api, session));
            assertNull(AlertAccount.stored(app, api));
        }
    }

    @Test
    public void anotherAccountStartsWithFreshDeviceState() throws Exception {
        AlertAccount.save(app, api, session("first", "account-1", 3600));
        AlertAccount.preferences(app).edit().putBoolean("device_enabled", true)
                .putStringSet("seen", Collections.singleton("bcs-47")).commit();
        // A new token for the same account keeps the device state; a different account id clears
        // device_enabled and the seen ids.
        AlertAccount.save(app, api, session("second", "account-1", 3600));
        assertTrue(AlertAccount.deviceEnabled(app));
        AlertAccount.save(app, api, session("third", "account-2", 3600));
        assertFalse(AlertAccount.deviceEnabled(app));
        assertFalse(AlertAccount.preferences(app).contains("seen"));
    }

    private static JSONObject alert(String id) throws JSONException {
        return new JSONObject().put("id", id).put("title", "Result " + id).put("authority", "BPSC");
    }

    @Test
    public void deliveryPostsNewSlugIdsOnceAndRetriesOnceAfterA401() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AlertAccount.save(app, api, session("first", "account-1", 3600));
        AlertAccount.preferences(app).edit().putBoolean("device_enabled", true).commit();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Of three ids only bcs-47 and hsc-2026 count as eligible; Bad_Id is skipped, since only
        // slug ids are posted.
        feed.set(new JSONArray().put(alert("bcs-47")).put(alert("Bad_Id")).put(alert("hsc-2026")));
        AlertJob.Delivery delivery = AlertJob.deliver(app);
        assertEquals(2, delivery.eligible);
        assertEquals(2, delivery.posted);
        assertEquals(2, shadowOf(manager).size());
        // Ids already seen are not posted again.
        assertEquals(0, AlertJob.deliver(app).posted);

        // An id that left the feed is forgotten, so its return is posted again.
        feed.set(new JSONArray().put(alert("bcs-47")));
        AlertJob.deliver(app);
        feed.set(new JSONArray().put(alert("bcs-47")).put(alert("hsc-2026")));
        assertEquals(1, AlertJob.deliver(app).posted);

        // The stored token stops working: the first call gets 401, the refresh makes fresh-1
        // accepted, and the retry posts dpe-2026.
        accepted.set("rotated");
        feed.set(new JSONArray().put(alert("dpe-2026")));
        assertEquals(1, AlertJob.deliver(app).posted);
        assertEquals(1, refreshes.get());
        // A second 401 after the one refresh is not retried again.
        honourRefresh.set(false);
        accepted.set("rotated");
        assertEquals(401, assertThrows(BackendApi.HttpFailure.class, () -> AlertJob.deliver(app)).status);
        assertEquals(2, refreshes.get());
    }
}
