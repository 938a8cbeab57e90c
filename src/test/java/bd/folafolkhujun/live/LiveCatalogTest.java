/*
 * Runs MainActivity against the local HTTP backend from WithBackend and checks the live catalog
 * path. This covers replacing and caching the bundled catalog, the today panel, roll lookups with
 * their limits and failures, the connection dialog, and releases opened from notifications.
 * launchLive and connect store or enter the backend URL, and checkRoll drives one lookup and reads
 * back its message. The last test seeds the cache in shared preferences directly, which shows how
 * the app orders, dates and de-duplicates raw catalog entries.
 */
package bd.folafolkhujun.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import bd.folafolkhujun.live.stubs.StartApp;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The catalog screen against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveCatalogTest extends WithBackend {
    private static final String BCS_47 = "৪৭তম বিসিএস প্রিলিমিনারি ফলাফল";

    /**
     * Stores the backend as the connection before launching, then waits for the "লাইভ ক্যাটালগ"
     * (live catalog) label that marks a completed load.
     */
    private MainActivity launchLive() throws InterruptedException {
        StartApp.connect(backend);
        MainActivity activity = CatalogTest.launch();
        StartApp.waitFor(() -> Screens.shows(activity, "লাইভ ক্যাটালগ"));
        return activity;
    }

    @Test
    public void liveCatalogReplacesTheBundledOneAndACachedCopyOutlivesAFailure() throws Exception {
        MainActivity activity = launchLive();
        assertTrue(Screens.shows(activity, BCS_47));
        assertFalse(Screens.shows(activity, "এসএসসি পরীক্ষার ফলাফল ২০২৬"));
        // A successful load records which API URL the cached copy came from.
        assertEquals(backend.apiUrl(), RuntimeEnvironment.getApplication()
                .getSharedPreferences("catalog_connection", Context.MODE_PRIVATE).getString("cache_project", ""));
        // With the API path gone, a fresh launch fails to update but still lists the cached live
        // entries.
        backend.http.removeContext("/api/index.php");
        MainActivity offline = CatalogTest.launch();
        StartApp.waitFor(() -> Screens.shows(offline, "হালনাগাদ ব্যর্থ · পুরোনো তালিকা"));
        assertTrue(Screens.shows(offline, BCS_47));
    }

    @Test
    public void todayPanelTogglesTodaysReleases() throws Exception {
        MainActivity activity = launchLive();
        // The panel reports two releases for today. Showing them filters the list to those two and
        // highlights their rows with a foreground drawable.
        assertTrue(Screens.shows(activity, "২টি নতুন ফলাফল"));
        Screens.click(activity, "আজকের ফলাফল দেখুন");
        assertTrue(Screens.shows(activity, "২ ফলাফল ও পোর্টাল"));
        assertNotNull(((LinearLayout) Screens.find(activity, BCS_47).getParent()).getForeground());
        Screens.click(activity, "সব ফলাফলে ফিরুন");
        assertTrue(Screens.shows(activity, "১২ ফলাফল ও পোর্টাল"));
    }

    /**
     * Finds the roll field through the label's labelFor id and waits until the check button is
     * enabled again, which signals the lookup is done. The result message is the first text after
     * the button's label.
     */
    private static String checkRoll(MainActivity activity, String roll) throws InterruptedException {
        TextView label = (TextView) Screens.find(activity, "পরীক্ষার রোল নম্বর");
        ((EditText) activity.findViewById(label.getLabelFor())).setText(roll);
        Button check = (Button) Screens.find(activity, "রোল মিলিয়ে দেখুন");
        check.performClick();
        StartApp.waitFor(check::isEnabled);
        List<String> texts = StartApp.texts(activity);
        return texts.get(texts.indexOf("রোল মিলিয়ে দেখুন") + 1);
    }

    @Test
    public void rollCheckAsksTheBackendAndOpensTheMatchingPage() throws Exception {
        MainActivity activity = launchLive();
        Screens.click(activity, "সমন্বিত ব্যাংক ক্যাশ অফিসার লিখিত ফলাফল");
        // Input containing a Latin letter is refused as invalid digits.
        assertEquals("শুধু বাংলা বা ইংরেজি অঙ্কে রোল লিখুন।", checkRoll(activity, "১২a"));
        // The bank entry does not support roll lookup from its PDF, so any well-formed roll gets
        // the unsupported message.
        assertEquals("এই পিডিএফ থেকে রোল যাচাই চালু নেই। অফিসিয়াল তালিকা দেখুন।", checkRoll(activity, "100234"));
        Screens.click(activity, "‹  সব ফলাফলে ফিরুন");
        Screens.click(activity, BCS_47);
        // A roll typed in Bangla digits is found, and one link is offered for each matching PDF
        // page, here pages 2 and 3.
        assertEquals("প্রকাশিত তালিকায় রোলটি পাওয়া গেছে।", checkRoll(activity, "২০৫৫১১"));
        assertTrue(Screens.shows(activity, "পিডিএফের পৃষ্ঠা ২ দেখুন"));
        Screens.click(activity, "পিডিএফের পৃষ্ঠা ৩ দেখুন");
        // The page link is the PDF URL with a "page=3" fragment added.
        Uri page = Uri.parse(shadowOf(activity).getNextStartedActivity().getStringExtra(SourceActivity.EXTRA_URL));
        assertEquals(backend.origin() + "/files/bcs-47-preliminary.pdf", page.buildUpon().fragment(null).toString());
        assertEquals("page=3", page.getFragment());
        // The counter numbers the lookups from the third to the eighth. The six misses are
        // followed by a ninth lookup that gets the too-many-attempts message.
        for (int lookup = 3; lookup <= 8; lookup++) {
            assertEquals("এই তালিকায় রোলটি পাওয়া যায়নি। সাল ও ধাপ মিলিয়ে দেখুন।", checkRoll(activity, "999999"));
        }
        assertEquals("অনেকবার চেষ্টা হয়েছে। কিছুক্ষণ পর আবার চেষ্টা করুন।", checkRoll(activity, "999999"));
        // With the API unreachable, the lookup reports that checking is not possible right now.
        backend.http.removeContext("/api/index.php");
        assertEquals("এখন রোল যাচাই করা যাচ্ছে না। অফিসিয়াল তালিকা দেখুন।", checkRoll(activity, "999999"));
    }

    /**
     * Opens menu item 1, the live connection dialog, and types the URL into the dialog view's
     * second child before pressing OK. The dialog is returned so callers can check whether it
     * stayed open.
     */
    private static AlertDialog connect(MainActivity activity, String url) throws InterruptedException {
        Screens.click(activity, "≡");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        StartApp.waitFor(() -> true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1)).setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.waitFor(() -> true);
        return dialog;
    }

    @Test
    public void connectionDialogKeepsABadUrlAndConnectsToAGoodOne() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // A plain-http URL keeps the dialog open, and its first child asks for an HTTPS link.
        AlertDialog dialog = connect(activity, "http://localhost/api/index.php");
        assertTrue(dialog.isShowing());
        LinearLayout panel = (LinearLayout) shadowOf(dialog).getView();
        assertEquals("HTTPS Folafoll API লিংকটি দিন।", ((TextView) panel.getChildAt(0)).getText().toString());
        ((EditText) panel.getChildAt(1)).setText(backend.apiUrl());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.waitFor(() -> !dialog.isShowing());
        StartApp.waitFor(() -> Screens.shows(activity, "লাইভ ক্যাটালগ"));
        assertTrue(Screens.shows(activity, BCS_47));
        // Recreated on a detail page, where the catalog's list was never built.
        Screens.click(activity, BCS_47);
        controller.recreate();
        MainActivity detail = controller.get();
        // Connecting to another URL from the recreated detail page closes the dialog. Going back
        // afterwards shows the bundled SSC entry rather than the earlier live list.
        assertFalse(connect(detail, backend.origin() + "/v2/api/index.php").isShowing());
        detail.onBackPressed();
        assertTrue(Screens.shows(detail, "এসএসসি পরীক্ষার ফলাফল ২০২৬"));
    }

    @Test
    public void notificationReleaseWaitsForTheFreshCatalogElseAToast() throws Exception {
        StartApp.connect(backend);
        // EXTRA_RELEASE opens that release's detail page, but only after the live catalog has
        // loaded. An id missing from the catalog ends in a toast instead.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra(AlertJob.EXTRA_RELEASE, "bcs-47-preliminary")).setup().get();
        StartApp.waitFor(() -> Screens.shows(activity, "লিখিত পরীক্ষার সময়সূচি পরে জানানো হবে।"));
        Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra(AlertJob.EXTRA_RELEASE, "no-such-release")).setup();
        StartApp.waitFor(() -> "ফলাফলটি বর্তমানে পাওয়া যাচ্ছে না।".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Adds the offset from '0' to U+09E6, the Bengali digit zero, so "22" becomes "২২".
     */
    private static String bangla(String digits) {
        StringBuilder output = new StringBuilder();
        for (char digit : digits.toCharArray()) output.append((char) (digit - '0' + 0x09e6));
        return output.toString();
    }

    @Test
    public void catalogRulesDatesOrderAndToday() throws Exception {
        // The date is taken in the Asia/Dhaka zone, so it matches what the test expects the app to
        // count as today.
        String today = LocalDate.now(ZoneId.of("Asia/Dhaka")).toString();
        // Nine raw entries cover an invalid month, an unpadded date, expected dates with and
        // without the unpublished status, a demo flag, a repeated id and a missing title.
        JSONArray catalog = new JSONArray()
                .put(new JSONObject().put("id", "bad-month").put("title", "Bad month").put("published", "2026-13-01"))
                .put(new JSONObject().put("id", "short").put("title", "Short date").put("published", "2026-3-5"))
                .put(new JSONObject().put("id", "later").put("title", "Later exam").put("status", "unpublished").put("expected_on", "2099-02-01"))
                .put(new JSONObject().put("id", "sooner").put("title", "Sooner exam").put("expected_on", "2099-01-01"))
                .put(new JSONObject().put("id", "undated").put("title", "Undated exam").put("status", "unpublished"))
                .put(new JSONObject().put("id", "today").put("title", "Today exam").put("published", today))
                .put(new JSONObject().put("id", "sample").put("title", "Demo exam").put("published", today).put("demo", true))
                .put(new JSONObject().put("id", "today").put("title", "Duplicate exam").put("published", today))
                .put(new JSONObject().put("id", "untitled").put("published", today));
        // Port 1 on localhost is expected to refuse connections, so the refresh fails. Because
        // cache_project matches url, the seeded cache is shown.
        String unreachable = "https://localhost:1/api/index.php";
        RuntimeEnvironment.getApplication().getSharedPreferences("catalog_connection", Context.MODE_PRIVATE).edit()
                .putString("url", unreachable).putString("cache_project", unreachable)
                .putString("cache", catalog.toString()).commit();
        MainActivity activity = CatalogTest.launch();
        StartApp.waitFor(() -> Screens.shows(activity, "হালনাগাদ ব্যর্থ · পুরোনো তালিকা"));
        List<String> texts = StartApp.texts(activity);
        // Four entries carry today's date, yet only one counts as new today. Only seven of the
        // nine are listed, and the second entry with the id "today" is not among them.
        assertTrue(texts.contains("১টি নতুন ফলাফল"));
        assertTrue(texts.contains("৭ ফলাফল ও পোর্টাল"));
        assertFalse(texts.contains("Duplicate exam"));
        Screens.click(activity, "আসন্ন ফলাফল");
        texts = StartApp.texts(activity);
        // Upcoming entries sort by expected date, earliest first, and the one with no date comes
        // last. "Sooner exam" counts as upcoming with an expected date and no status.
        assertTrue(texts.indexOf("Sooner exam") < texts.indexOf("Later exam"));
        assertTrue(texts.indexOf("Later exam") < texts.indexOf("Undated exam"));
        Screens.click(activity, "আসন্ন ফলাফল");
        Screens.click(activity, "Today exam");
        String[] day = today.split("-");
        // The day is printed in Bangla digits without a leading zero, for example 05 becomes "৫",
        // and the row ends with the Bangla year.
        String date = "প্রকাশের তারিখ  ·  " + bangla(Integer.toString(Integer.parseInt(day[2]))) + " ";
        assertTrue(StartApp.texts(activity).stream().anyMatch(text -> text.startsWith(date) && text.endsWith(bangla(day[0]))));
        // "2026-13-01" and "2026-3-5" are not accepted as dates, so neither detail page shows a
        // publication date row.
        for (String undated : new String[]{"Bad month", "Short date"}) {
            Screens.click(activity, "‹  সব ফলাফলে ফিরুন");
            Screens.click(activity, undated);
            assertFalse(StartApp.texts(activity).stream().anyMatch(text -> text.startsWith("প্রকাশের তারিখ")));
        }
    }
}
