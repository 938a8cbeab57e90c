/*
 * Robolectric tests that drive AlertSettingsActivity through its views against a local backend
 * server. The launch and tap helpers wait until the busy message is gone, because the activity's
 * requests finish on another thread. signIn connects the catalog, asks for a code for EMAIL and
 * types the code the server issued, leaving the signed-in step on screen. The tests then check the
 * backend's and AlertAccount's state after each step, covering following, notification posting,
 * session renewal, sign-out, deletion and navigation back to the catalog.
 */
package bd.folafolkhujun.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Switch;

import bd.folafolkhujun.live.stubs.BackendServer;
import bd.folafolkhujun.live.stubs.StartApp;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign-in and notifications against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlertSettingsTest extends WithBackend {
    private static final String EMAIL = "reader@example.com";
    private final Application app = RuntimeEnvironment.getApplication();

    private AlertSettingsActivity launch(Intent intent) throws InterruptedException {
        // setup drives the activity through onCreate to resumed, and onCreate already starts the
        // first request.
        AlertSettingsActivity activity = Robolectric.buildActivity(AlertSettingsActivity.class, intent).setup().get();
        // Returns once the busy status disappears; both a success and a failure clear it.
        StartApp.waitFor(() -> !Screens.shows(activity, "অপেক্ষা করুন…"));
        return activity;
    }

    private static void type(AlertSettingsActivity activity, String field, String value) {
        ((EditText) Screens.find(activity, field)).setText(value);
    }

    private static void tap(AlertSettingsActivity activity, String text) throws InterruptedException {
        Screens.click(activity, text);
        StartApp.waitFor(() -> !Screens.shows(activity, "অপেক্ষা করুন…"));
    }

    private AlertSettingsActivity signIn(Intent intent) throws Exception {
        StartApp.connect(backend);
        AlertSettingsActivity activity = launch(intent);
        type(activity, "Gmail বা ইমেইল ঠিকানা", EMAIL);
        tap(activity, "ইমেইলে কোড পাঠান");
        // codeFor reads the code the server generated for this address.
        type(activity, "ইমেইল কোড", backend.codeFor(EMAIL));
        tap(activity, "কোড যাচাই করুন");
        return activity;
    }

    private AlertAccount.Session stored() {
        // Reads the session as the activity stores it for the connected backend.
        return AlertAccount.stored(app, new BackendApi(backend.apiUrl()));
    }

    @Test
    public void withoutALiveConnectionOnlyExplains() throws Exception {
        // There is no StartApp.connect here, so the activity finds no connection.
        AlertSettingsActivity activity = launch(new Intent());
        assertTrue(Screens.shows(activity, "নোটিফিকেশন চালুর আগে ক্যাটালগের লাইভ সংযোগ প্রয়োজন।"));
        assertNull(Screens.find(activity, "ইমেইলে কোড পাঠান"));
    }

    @Test
    public void signsInWithTheEmailedCodeAndStoresTheSessionEncrypted() throws Exception {
        StartApp.connect(backend);
        AlertSettingsActivity activity = launch(new Intent());
        // Fails the local address check, so no code is requested.
        type(activity, "Gmail বা ইমেইল ঠিকানা", "reader.example.com");
        tap(activity, "ইমেইলে কোড পাঠান");
        assertTrue(Screens.shows(activity, "সঠিক ইমেইল ঠিকানা লিখুন।"));
        type(activity, "Gmail বা ইমেইল ঠিকানা", EMAIL);
        tap(activity, "ইমেইলে কোড পাঠান");
        assertTrue(Screens.shows(activity, "কোড পাঠানো হয়েছে।"));
        assertTrue(Screens.shows(activity, EMAIL + " ঠিকানায় পাঠানো কোড লিখুন।"));
        // Letters make the local format check fail, so no verify request is sent.
        type(activity, "ইমেইল কোড", "১২৩abc");
        tap(activity, "কোড যাচাই করুন");
        assertTrue(Screens.shows(activity, "ইমেইলে পাওয়া সংখ্যার কোডটি দিন।"));
        String code = backend.codeFor(EMAIL);
        // Picks a well-formed code that differs from the issued one, so verification fails on the
        // server and FAILED is shown.
        type(activity, "ইমেইল কোড", code.equals("111111") ? "222222" : "111111");
        tap(activity, "কোড যাচাই করুন");
        assertTrue(Screens.shows(activity, "নোটিফিকেশনের অবস্থা পাওয়া যাচ্ছে না।"));
        StringBuilder bangla = new StringBuilder();
        // Maps each ASCII digit to the Bengali digit at the same offset from U+09E6; for example
        // '4' becomes U+09EA.
        for (char digit : code.toCharArray()) bangla.append((char) (digit - '0' + 0x09e6));
        type(activity, "ইমেইল কোড", bangla.toString());
        tap(activity, "কোড যাচাই করুন");
        assertTrue(Screens.shows(activity, "ইমেইল যাচাই হয়েছে।"));
        assertTrue(Screens.shows(activity, EMAIL));
        AlertAccount.Session session = stored();
        assertEquals(EMAIL, session.email);
        // The raw access token must not appear in the stored preference string.
        assertFalse(AlertAccount.preferences(app).getString("session", "").contains(session.accessToken));
        // A second visit finds the stored session.
        assertTrue(Screens.shows(launch(new Intent()), "যে ধরনের চাকরির ফলাফল চান, সেটি অনুসরণ করুন।"));
    }

    private static Switch jobType(AlertSettingsActivity activity, String label) {
        return (Switch) Screens.find(activity, label);
    }

    @Test
    public void followsAndUnfollowsJobTypesOnTheBackend() throws Exception {
        // The job_type extra "bank" should outline the bank switch.
        AlertSettingsActivity activity = signIn(new Intent().putExtra("job_type", "bank"));
        assertNotNull(jobType(activity, "ব্যাংক নিয়োগ").getForeground());
        assertFalse(jobType(activity, "বিসিএস").isChecked());
        // Each tap waits for the backend's answer, which redraws the switches before the next
        // lookup.
        tap(activity, "বিসিএস");
        tap(activity, "ব্যাংক নিয়োগ");
        assertTrue(jobType(activity, "বিসিএস").isChecked());
        BackendApi api = new BackendApi(backend.apiUrl());
        // Read straight from the backend: both follows reached it, listed as bank then bcs.
        assertEquals("[\"bank\",\"bcs\"]", api.notificationPreference(stored().accessToken, null, null)
                .getJSONArray("job_types").toString());
        tap(activity, "বিসিএস");
        assertFalse(jobType(activity, "বিসিএস").isChecked());
        assertEquals("[\"bank\"]", api.notificationPreference(stored().accessToken, null, null)
                .getJSONArray("job_types").toString());
    }

    @Test
    public void enablesThisPhoneAndChecksForNewResults() throws Exception {
        AlertSettingsActivity activity = signIn(new Intent());
        tap(activity, "এই ফোনে নোটিফিকেশন চালু করুন");
        // On this SDK the first tap asks for POST_NOTIFICATIONS instead of enabling.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The denied result reaches enableOnPhone, which finds notifications unavailable and shows
        // CANNOT_NOTIFY.
        activity.onRequestPermissionsResult(33, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(Screens.shows(activity, "এই ফোনে নোটিফিকেশন চালু হয়নি। আবার চেষ্টা করুন।"));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission granted, the tap goes straight to enableOnPhone, which stores the
        // flag and schedules exactly one job.
        tap(activity, "এই ফোনে নোটিফিকেশন চালু করুন");
        assertTrue(AlertAccount.deviceEnabled(app));
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());

        tap(activity, "নতুন ফলাফলের নোটিফিকেশন দেখুন");
        // Nothing is followed yet, so no result is eligible.
        assertTrue(Screens.shows(activity, "অনুসরণ করা চাকরির জন্য নতুন ফলাফলের নোটিফিকেশন নেই।"));
        // After following bcs, one result notification is posted and its title is checked.
        tap(activity, "বিসিএস");
        tap(activity, "নতুন ফলাফলের নোটিফিকেশন দেখুন");
        assertTrue(Screens.shows(activity, "নতুন ফলাফলের নোটিফিকেশন পাঠানো হয়েছে।"));
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("৪৭তম বিসিএস প্রিলিমিনারি ফলাফল", shadowOf(posted.get(0)).getContentTitle());
        // The same result again counts as eligible but not new.
        tap(activity, "নতুন ফলাফলের নোটিফিকেশন দেখুন");
        assertTrue(Screens.shows(activity, "নতুন কিছু নেই। সর্বশেষ নোটিফিকেশন আগেই পাঠানো হয়েছে।"));
        // With notifications blocked, the check ends in CANNOT_NOTIFY.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        tap(activity, "নতুন ফলাফলের নোটিফিকেশন দেখুন");
        assertTrue(Screens.shows(activity, "এই ফোনে নোটিফিকেশন চালু হয়নি। আবার চেষ্টা করুন।"));
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);

        tap(activity, "পরীক্ষামূলক নোটিফিকেশন পাঠান");
        assertTrue(Screens.shows(activity, "পরীক্ষামূলক নোটিফিকেশন পাঠানো হয়েছে।"));
        tap(activity, "ফোনের নোটিফিকেশন সেটিংস");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void aRefusedSessionIsRenewedOrLeadsBackToSignIn() throws Exception {
        signIn(new Intent());
        // Ends the access token on the server; the next launch still shows the address, so the
        // refused session was renewed.
        new BackendApi(backend.apiUrl()).logout(stored().accessToken);
        assertTrue(Screens.shows(launch(new Intent()), EMAIL));
        int port = backend.http.getAddress().getPort();
        // The server restarted on the same port refuses the stored session. Because a session had
        // been stored, the e-mail step carries the sign-in-again message.
        backend.stop();
        backend = BackendServer.start(port);
        AlertSettingsActivity activity = launch(new Intent());
        assertTrue(Screens.shows(activity, "Gmail দিয়ে লগইন করুন"));
        assertTrue(Screens.shows(activity, "নোটিফিকেশনের জন্য আবার লগইন করুন।"));
    }

    @Test
    public void signsOutAndDeletesTheAccount() throws Exception {
        AlertSettingsActivity activity = signIn(new Intent());
        String token = stored().accessToken;
        tap(activity, "এই ফোন থেকে লগআউট করুন");
        assertTrue(Screens.shows(activity, "Gmail দিয়ে লগইন করুন"));
        assertNull(stored());
        BackendApi api = new BackendApi(backend.apiUrl());
        // The old token must now be rejected with 401.
        try {
            api.alerts(token);
            throw new AssertionError("the session still works");
        } catch (BackendApi.HttpFailure failure) {
            assertEquals(401, failure.status);
        }

        activity = signIn(new Intent());
        String account = stored().id;
        // Deletion goes through the dialog, so its positive button is clicked directly, and the
        // test waits for the e-mail step itself instead of using tap.
        Screens.click(activity, "অ্যাকাউন্ট মুছুন");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertSettingsActivity deleting = activity;
        StartApp.waitFor(() -> Screens.shows(deleting, "Gmail দিয়ে লগইন করুন"));
        assertNull(stored());
        signIn(new Intent());
        // Signing in again with the same address creates a new account id.
        assertFalse(account.equals(stored().id));
    }

    @Test
    public void bottomNavigationReturnsToTheCatalog() throws Exception {
        AlertSettingsActivity activity = launch(new Intent());
        // Tapping the saved tab must open MainActivity with destination saved and finish this
        // screen.
        Screens.click(activity, "সংরক্ষিত");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("saved", opened.getStringExtra(MainActivity.EXTRA_DESTINATION));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resultNotificationsPostOnResumeAndOpenTheirRelease() throws Exception {
        // Sets up a session, a bcs follow and device_enabled directly, without going through the
        // settings screen.
        StartApp.connect(backend);
        BackendApi api = new BackendApi(backend.apiUrl());
        api.requestCode(EMAIL);
        JSONObject response = api.verifyCode(EMAIL, backend.codeFor(EMAIL));
        AlertAccount.save(app, api, response);
        api.notificationPreference(response.getString("access_token"), "bcs", true);
        AlertAccount.preferences(app).edit().putBoolean("device_enabled", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Launching the catalog screen should run the delivery pass on resume and post one
        // notification.
        CatalogTest.launch();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        StartApp.waitFor(() -> shadowOf(manager).size() == 1);
        // The notification's pending intent is replayed as a MainActivity launch, which must show
        // the release text.
        Intent tapped = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        StartApp.waitFor(() -> Screens.shows(opened, "লিখিত পরীক্ষার সময়সূচি পরে জানানো হবে।"));
    }
}
