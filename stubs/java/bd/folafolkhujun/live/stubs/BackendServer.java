/*
 * Stand-in for Folafoll's backend server, which is not part of this project: one HTTPS endpoint
 * /api/index.php?action=… taking JSON by POST (catalog, lookup, request_code, verify_code,
 * refresh, logout, preferences, delete_account, alerts), with the official documents its catalog
 * links to served under /files/. It runs on localhost only, with the self-signed certificate the
 * build makes (-Dfolafoll.keystore), keeps its state in memory and prints e-mail codes on its
 * console in place of the e-mail service. Data: stubs/backend/catalog.json and files/.
 */
package bd.folafolkhujun.live.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {
    private static final Path DATA = Paths.get("stubs", "backend");
    private static final int LOOKUPS_PER_MINUTE = 8;

    private static final class Account {
        final String id;
        final String email;
        final Set<String> jobTypes = new TreeSet<>();

        Account(String id, String email) {
            this.id = id;
            this.email = email;
        }
    }

    private static final class Session {
        final Account account;
        final long expiresAt;

        Session(Account account, long expiresAt) {
            this.account = account;
            this.expiresAt = expiresAt;
        }
    }

    /** Thrown by a handler to answer with that status. */
    private static final class Status extends Exception {
        final int code;

        Status(int code) {
            this.code = code;
        }
    }

    /** Lets tests add their own routes, such as an official site that redirects. */
    public final HttpsServer http;
    /** Seconds a session lasts; the app refreshes sessions 60 seconds before they end. */
    public volatile long sessionSeconds = 900;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Account> refreshTokens = new HashMap<>();
    private final Deque<Long> lookups = new ArrayDeque<>();

    private BackendServer(int port) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty(
                "folafoll.keystore", "target/stub/server.p12"))) {
            store.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/api/index.php", this::api);
        http.createContext("/files/", this::file);
    }

    /** Starts on the given port of localhost; 0 picks a free one. */
    public static BackendServer start(int port) throws Exception {
        BackendServer server = new BackendServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Folafoll backend stand-in: " + server.apiUrl());
    }

    public String origin() {
        return "https://localhost:" + http.getAddress().getPort();
    }

    public String apiUrl() {
        return origin() + "/api/index.php";
    }

    public void stop() {
        http.stop(0);
    }

    /** The code last sent to this address, as the e-mail would show it. */
    public synchronized String codeFor(String email) {
        return codes.get(email.trim().toLowerCase());
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        Path path = DATA.resolve("files").resolve(name).normalize();
        if (name.isEmpty() || !path.startsWith(DATA.resolve("files")) || !Files.isRegularFile(path)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, name.endsWith(".pdf") ? "application/pdf" : "text/html; charset=utf-8",
                Files.readAllBytes(path));
    }

    private void api(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer = "";
        try {
            if (!"POST".equals(exchange.getRequestMethod())) throw new Status(405);
            String query = exchange.getRequestURI().getQuery();
            String action = query != null && query.startsWith("action=") ? query.substring(7) : "";
            JSONObject body;
            try (InputStream input = exchange.getRequestBody()) {
                String text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
                body = new JSONObject(text.isEmpty() ? "{}" : text);
            } catch (JSONException malformed) {
                throw new Status(400);
            }
            String token = exchange.getRequestHeaders().getFirst("X-Folafoll-Session");
            synchronized (this) {
                answer = handle(action, body, token);
            }
        } catch (Status failure) {
            status = failure.code;
        } catch (JSONException malformed) {
            status = 400;
        } catch (Exception failure) {
            status = 500;
        }
        if (status != 200) answer = "{\"error\":" + status + "}";
        send(exchange, status, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    private String handle(String action, JSONObject body, String token) throws Exception {
        switch (action) {
            case "catalog": {
                JSONArray all = catalog();
                JSONArray page = new JSONArray();
                for (int index = body.optInt("p_offset"); index >= 0 && index < all.length()
                        && page.length() < 100; index++) {
                    JSONObject release = all.getJSONObject(index);
                    release.remove("rolls");
                    page.put(release);
                }
                return page.toString();
            }
            case "lookup":
                return lookup(body.getString("p_release_id"), body.getString("p_roll")).toString();
            case "request_code": {
                String email = body.getString("email").trim().toLowerCase();
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Status(400);
                if (!accounts.containsKey(email)) {
                    if (!body.optBoolean("create_user")) throw new Status(404);
                    accounts.put(email, new Account(token(), email));
                }
                String code = String.format("%06d", random.nextInt(1_000_000));
                codes.put(email, code);
                System.out.println("Folafoll backend stand-in: e-mail code for " + email + ": " + code);
                return "{}";
            }
            case "verify_code": {
                String email = body.getString("email").trim().toLowerCase();
                if (!"email".equals(body.getString("type"))) throw new Status(400);
                if (!body.getString("token").equals(codes.get(email))) throw new Status(401);
                codes.remove(email);
                return session(accounts.get(email)).toString();
            }
            case "refresh": {
                Account account = refreshTokens.remove(body.getString("refresh_token"));
                if (account == null) throw new Status(401);
                return session(account).toString();
            }
            default:
                break;
        }
        Session session = token == null ? null : sessions.get(token);
        if (session == null || session.expiresAt <= System.currentTimeMillis() / 1000) {
            throw new Status(401);
        }
        Account account = session.account;
        switch (action) {
            case "logout":
                sessions.remove(token);
                return "{}";
            case "preferences":
                if (body.has("p_job_type")) {
                    if (body.getBoolean("p_enabled")) account.jobTypes.add(body.getString("p_job_type"));
                    else account.jobTypes.remove(body.getString("p_job_type"));
                }
                return new JSONObject().put("job_types", new JSONArray(account.jobTypes)).toString();
            case "delete_account":
                accounts.remove(account.email);
                codes.remove(account.email);
                sessions.values().removeIf(value -> value.account == account);
                refreshTokens.values().removeIf(value -> value == account);
                return new JSONObject().put("deleted", true).toString();
            case "alerts": {
                JSONArray all = catalog();
                JSONArray alerts = new JSONArray();
                for (int index = 0; index < all.length(); index++) {
                    JSONObject release = all.getJSONObject(index);
                    if (published(release) && !release.optBoolean("demo")
                            && release.optString("replaced_by").isEmpty()
                            && account.jobTypes.contains(release.optString("job_type"))) {
                        alerts.put(new JSONObject().put("id", release.getString("id"))
                                .put("title", release.getString("title"))
                                .put("authority", release.getString("authority")));
                    }
                }
                return alerts.toString();
            }
            default:
                throw new Status(404);
        }
    }

    private JSONObject lookup(String id, String roll) throws Exception {
        JSONObject release = null;
        JSONArray all = catalog();
        for (int index = 0; index < all.length(); index++) {
            if (all.getJSONObject(index).getString("id").equals(id)) release = all.getJSONObject(index);
        }
        if (release == null) throw new Status(404);
        long now = System.currentTimeMillis();
        while (!lookups.isEmpty() && lookups.peekFirst() < now - 60_000) lookups.removeFirst();
        lookups.addLast(now);
        JSONObject answer = new JSONObject();
        JSONObject rolls = release.optJSONObject("rolls");
        if (lookups.size() > LOOKUPS_PER_MINUTE) return answer.put("status", "limited");
        if (!roll.matches("[0-9]{1,24}")) return answer.put("status", "invalid");
        if (!published(release)) return answer.put("status", "unpublished");
        if (rolls == null) return answer.put("status", "unindexed");
        JSONArray pages = rolls.optJSONArray(roll);
        if (pages == null) return answer.put("status", "miss");
        return answer.put("status", "match").put("pages", pages).put("pdf_url", release.optString("pdf_url"));
    }

    /** Reads the data file anew, with dates counted from today in Asia/Dhaka and local links. */
    private JSONArray catalog() throws Exception {
        JSONArray source = new JSONObject(new String(Files.readAllBytes(DATA.resolve("catalog.json")),
                StandardCharsets.UTF_8)).getJSONArray("releases");
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Dhaka"));
        List<JSONObject> releases = new ArrayList<>();
        for (int index = 0; index < source.length(); index++) {
            JSONObject release = source.getJSONObject(index);
            if (release.has("published_in_days")) {
                release.put("published", today.plusDays(release.getInt("published_in_days")).toString());
            }
            if (release.has("expected_in_days")) {
                release.put("expected_on", today.plusDays(release.getInt("expected_in_days")).toString());
            }
            for (String key : new String[]{"url", "pdf_url", "notice"}) {
                if (release.optString(key).startsWith("/")) release.put(key, origin() + release.getString(key));
            }
            releases.add(release);
        }
        releases.sort((first, second) -> second.optString("published").compareTo(first.optString("published")));
        return new JSONArray(releases);
    }

    private static boolean published(JSONObject release) {
        String date = release.optString("published");
        return !"unpublished".equals(release.optString("status")) && !date.isEmpty()
                && date.compareTo(LocalDate.now(ZoneId.of("Asia/Dhaka")).toString()) <= 0;
    }

    private JSONObject session(Account account) throws JSONException {
        String access = token();
        String refresh = token();
        sessions.put(access, new Session(account, System.currentTimeMillis() / 1000 + sessionSeconds));
        refreshTokens.put(refresh, account);
        for (Iterator<Session> old = sessions.values().iterator(); old.hasNext(); ) {
            if (old.next().expiresAt <= System.currentTimeMillis() / 1000) old.remove();
        }
        return new JSONObject().put("access_token", access).put("refresh_token", refresh)
                .put("expires_in", sessionSeconds)
                .put("user", new JSONObject().put("id", account.id).put("email", account.email));
    }

    private String token() {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        StringBuilder value = new StringBuilder();
        for (byte part : bytes) value.append(String.format("%02x", part));
        return value.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
