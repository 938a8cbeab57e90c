/*
 * Exercises BackendApi against local HTTP handlers registered on the shared test server from
 * WithBackend. Each test mounts a handler under its own path ending in /api/index.php and builds a
 * BackendApi pointed at it. The tests then check URL validation in the constructor, how catalog()
 * pages through results, and which responses become exceptions. The answer helper writes every
 * canned reply.
 */
package bd.folafolkhujun.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class BackendApiTest extends WithBackend {

    /**
     * Sends a complete reply and closes the exchange, so the client never waits on an open
     * response.
     */
    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpExchange there is no body, while 0 would mean a chunked body of
        // unknown length, so an empty string must map to -1.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Test
    public void acceptsOnlyHttpsApiUrlsWithoutCredentialsQueryOrFragment() {
        // The constructor trims surrounding spaces before storing projectUrl.
        assertEquals("https://example.org/api/index.php",
                new BackendApi("  https://example.org/api/index.php ").projectUrl);
        // Each entry breaks one rule: plain http, no host, another script path, user info, a
        // query, a fragment, or no URL at all.
        for (String bad : new String[]{"http://example.org/api/index.php", "https:///api/index.php",
                "https://example.org/api/other.php", "https://user:pw@example.org/api/index.php",
                "https://example.org/api/index.php?x=1", "https://example.org/api/index.php#top", "not a url"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> new BackendApi(bad));
        }
    }

    @Test
    public void catalogPagesUntilAShortPageAndRefusesPastTenThousand() throws Exception {
        // Mutable so that one handler can serve catalogs of different sizes across the three calls
        // below.
        AtomicInteger total = new AtomicInteger(200);
        AtomicInteger requests = new AtomicInteger();
        // Serves at most 100 rows starting at the p_offset sent in the JSON request body, which is
        // how the test infers BackendApi's page size.
        backend.http.createContext("/paged/api/index.php", exchange -> {
            requests.incrementAndGet();
            JSONArray page = new JSONArray();
            try {
                int offset = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)).getInt("p_offset");
                for (int index = offset; index < Math.min(offset + 100, total.get()); index++) {
                    page.put(new JSONObject().put("id", "r-" + index));
                }
            } catch (JSONException failure) {
                throw new IOException(failure);
            }
            answer(exchange, 200, page.toString());
        });
        BackendApi api = new BackendApi(backend.origin() + "/paged/api/index.php");
        // With 200 rows the pages hold 100, 100 and 0 rows, so paging stops on the third, empty,
        // request.
        assertEquals(200, api.catalog().length());
        assertEquals(3, requests.get());
        total.set(250);
        requests.set(0);
        // With 250 rows the pages hold 100, 100 and 50, so the short third page ends paging at
        // index 249 after three requests.
        assertEquals("r-249", api.catalog().getJSONObject(249).getString("id"));
        assertEquals(3, requests.get());
        total.set(20_000);
        // With 20,000 rows every page is full, so the client keeps requesting pages until it
        // refuses with an IOException, which the test name places past ten thousand rows.
        assertThrows(IOException.class, api::catalog);
    }

    @Test
    public void failuresCarryTheirStatusAndRedirectsAreNotFollowed() throws Exception {
        backend.http.createContext("/down/api/index.php", exchange -> answer(exchange, 503, ""));
        backend.http.createContext("/moved/api/index.php", exchange -> {
            // Points the redirect at the working API, so catalog() would succeed if BackendApi
            // followed redirects.
            exchange.getResponseHeaders().set("Location", backend.apiUrl());
            answer(exchange, 302, "");
        });
        backend.http.createContext("/kept/api/index.php", exchange -> answer(exchange, 200, "{\"deleted\":false}"));
        assertEquals(503, assertThrows(BackendApi.HttpFailure.class,
                () -> new BackendApi(backend.origin() + "/down/api/index.php").catalog()).status);
        // The 302 surfaces as an HttpFailure carrying that status, which shows the Location header
        // was ignored.
        assertEquals(302, assertThrows(BackendApi.HttpFailure.class,
                () -> new BackendApi(backend.origin() + "/moved/api/index.php").catalog()).status);
        // A 200 reply whose body reports deleted as false must still fail deleteAccount.
        assertThrows(IOException.class,
                () -> new BackendApi(backend.origin() + "/kept/api/index.php").deleteAccount("token"));
    }
}
