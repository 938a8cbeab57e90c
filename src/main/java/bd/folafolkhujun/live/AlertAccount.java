/*
 * Keeps the signed-in alert account's session encrypted in private preferences, using an AES-GCM
 * key held in the Android keystore. connection builds a BackendApi from a bundled asset, with an
 * older preference as fallback. stored decrypts a saved session only when it was saved for the
 * same project URL. validSession and refresh renew a session that is close to expiry, and save
 * re-encrypts it with a new IV. clear wipes all of this state and cancels the alert job, and LOCK
 * is the monitor AlertJob holds while it delivers.
 */
package bd.folafolkhujun.live;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class AlertAccount {
    /**
     * Keystore alias of the encryption key; with another alias, sessions already stored would fail
     * to decrypt and read as absent.
     */
    private static final String KEY_ALIAS = "folafol_notification_session";
    /**
     * AlertJob holds this monitor around deliver on both its foreground and job threads, so
     * session refreshes and seen-set writes from the two never interleave.
     */
    static final Object LOCK = new Object();

    private AlertAccount() {
    }

    /**
     * Read-only view of the decrypted session JSON. The getString and getLong calls throw when a
     * field is missing, email falls back to an empty string, and expiresAt is in epoch seconds.
     */
    static final class Session {
        final String accessToken;
        final String refreshToken;
        final String id;
        final String email;
        final long expiresAt;

        Session(JSONObject value) throws Exception {
            accessToken = value.getString("access_token");
            refreshToken = value.getString("refresh_token");
            id = value.getString("id");
            email = value.optString("email");
            expiresAt = value.getLong("expires_at");
        }
    }

    /**
     * Session, IV, project, account_id, device_enabled, seen and since all live in this one file,
     * which is why clear resets everything at once.
     */
    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("folafol_alert_account", Context.MODE_PRIVATE);
    }

    /**
     * Returns null on any failure, including a missing asset, bad JSON, or a URL that the
     * BackendApi constructor rejects. An empty url in the asset falls back to the
     * catalog_connection preference, and if both are empty the constructor rejects the empty
     * string.
     */
    static BackendApi connection(Context context) {
        try (InputStream input = context.getAssets().open("connection.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[512];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }

            JSONObject value = new JSONObject(new String(
                    output.toByteArray(), StandardCharsets.UTF_8));
            SharedPreferences legacy = context.getSharedPreferences(
                    "catalog_connection", Context.MODE_PRIVATE);
            String projectUrl = value.optString("url");
            if (projectUrl.isEmpty()) {
                projectUrl = legacy.getString("url", "");
            }
            return new BackendApi(projectUrl);
        } catch (Exception failure) {
            return null;
        }
    }

    static Session stored(Context context, BackendApi api) {
        SharedPreferences storage = preferences(context);
        String encrypted = storage.getString("session", "");
        String initialization = storage.getString("iv", "");
        // A session is bound to the URL it was saved under, so after the configured URL changes
        // the old session reads as absent. api must be non-null here.
        if (encrypted.isEmpty() || !api.projectUrl.equals(storage.getString("project", ""))) {
            return null;
        }

        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is stored separately under iv and the tag is 128 bits, so tampered or
            // mismatched data fails in doFinal and reaches the catch below.
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    key(),
                    new GCMParameterSpec(
                            128,
                            Base64.decode(initialization, Base64.NO_WRAP))
            );
            return new Session(new JSONObject(new String(cipher.doFinal(
                    Base64.decode(encrypted, Base64.NO_WRAP)),
                    StandardCharsets.UTF_8)));
        } catch (Exception failure) {
            // An undecryptable or corrupted session counts as absent.
            return null;
        }
    }

    /**
     * Refreshes once expiry is at most 60 seconds away: with expiresAt 1000 and now 940, 940 + 60
     * = 1000 <= 1000, so it refreshes. Returns null when nothing is stored or the refresh is
     * rejected; network errors propagate.
     */
    static Session validSession(Context context, BackendApi api) throws Exception {
        Session session = stored(context, api);
        if (session != null && session.expiresAt <= System.currentTimeMillis() / 1000 + 60) {
            return refresh(context, api, session);
        }
        return session;
    }

    /**
     * A 400, 401 or 403 from the refresh call means the refresh token is no longer usable, so all
     * account state is cleared and the alert job is cancelled. Other statuses, as well as I/O and
     * JSON errors, propagate and leave the stored state as it was.
     */
    static Session refresh(Context context, BackendApi api, Session session) throws Exception {
        try {
            return save(context, api, api.refreshSession(session.refreshToken));
        } catch (BackendApi.HttpFailure failure) {
            if (failure.status == HttpURLConnection.HTTP_BAD_REQUEST
                    || failure.status == HttpURLConnection.HTTP_UNAUTHORIZED
                    || failure.status == HttpURLConnection.HTTP_FORBIDDEN) {
                clear(context);
                return null;
            }
            throw failure;
        }
    }

    /**
     * The response must contain user, access_token and refresh_token. expires_at is taken as
     * absolute seconds; when it is absent or not positive, the time is computed as now +
     * expires_in, so now 5000 with expires_in 3600 gives 8600.
     */
    static Session save(Context context, BackendApi api, JSONObject response) throws Exception {
        JSONObject user = response.getJSONObject("user");
        long expiresAt = response.optLong("expires_at", 0);
        if (expiresAt <= 0) {
            expiresAt = System.currentTimeMillis() / 1000
                    + response.getLong("expires_in");
        }
        JSONObject value = new JSONObject()
                .put("access_token", response.getString("access_token"))
                .put("refresh_token", response.getString("refresh_token"))
                .put("expires_at", expiresAt)
                .put("id", user.getString("id"))
                .put("email", user.optString("email"));
        Session session = new Session(value);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher picks a fresh one on each save. It must be read back with
        // getIV and stored beside the ciphertext for stored to decrypt.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
        SharedPreferences storage = preferences(context);
        SharedPreferences.Editor editor = storage.edit()
                .putString("project", api.projectUrl)
                .putString("session", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));

        // A different account starts with fresh device and delivery state.
        if (!session.id.equals(storage.getString("account_id", ""))) {
            // This branch also runs on the first save after clear, because account_id is gone by
            // then.
            editor.putString("account_id", session.id)
                    .remove("device_enabled")
                    .remove("seen")
                    .remove("since");
        }

        // commit is synchronous, so a caller never gets a session that did not reach storage.
        if (!editor.commit()) {
            throw new IllegalStateException("Session storage unavailable");
        }
        return session;
    }

    static boolean deviceEnabled(Context context) {
        return preferences(context).getBoolean("device_enabled", false);
    }

    static void clear(Context context) {
        // The job and notifications are cancelled even when the commit fails; only then does the
        // failure surface as an exception.
        boolean cleared = preferences(context).edit().clear().commit();
        AlertJob.cancel(context);
        if (!cleared) {
            throw new IllegalStateException("Session storage unavailable");
        }
    }

    /**
     * The first call creates an AES key limited to GCM without padding, and later calls load that
     * same key.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(KEY_ALIAS)) {
            return (SecretKey) store.getKey(KEY_ALIAS, null);
        }

        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }
}
