/*
 * Runs SourceActivity against a fresh local HTTPS backend for each test, inherited from
 * WithBackend. It covers opening official PDFs at a requested page, paging and zooming,
 * roll-number search with highlighting, saving a copy through the system file picker, the web
 * view's link rules, and the download's checks on redirects, cookies and size. Each check goes
 * through what the screen shows: Bengali labels, page counters such as "২ / ৩" and the colours of
 * the rendered page. Views are located with Screens, and results are awaited with StartApp.waitFor
 * because loading and rendering are not immediate.
 */
package bd.folafolkhujun.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import bd.folafolkhujun.live.stubs.StartApp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class SourceActivityTest extends WithBackend {
    /**
     * A three-page sample, served by the backend under /files/ and also read straight from disk at
     * stubs/backend when saved bytes are compared.
     */
    private static final String PDF = "/files/bcs-47-preliminary.pdf";

    /**
     * Puts the absolute URL on the backend's own origin into EXTRA_URL; the path may carry a
     * "#page=" fragment.
     */
    private SourceActivity open(String path) {
        return Robolectric.buildActivity(SourceActivity.class, new Intent()
                .putExtra(SourceActivity.EXTRA_URL, backend.origin() + path)).setup().get();
    }

    /**
     * The wait also ends on the open-failure message, so a PDF that fails to load fails the test
     * at once, with the screen's texts in the assertion message.
     */
    private static void waitForPdf(Activity activity, String count) throws InterruptedException {
        StartApp.waitFor(() -> Screens.shows(activity, count)
                || Screens.shows(activity, "পিডিএফ খোলা যায়নি। আবার চেষ্টা করুন।"));
        assertTrue(StartApp.texts(activity).toString(), Screens.shows(activity, count));
    }

    private static ImageView page(Activity activity) {
        return (ImageView) Screens.find(activity, "অফিসিয়াল পিডিএফের পৃষ্ঠা");
    }

    /**
     * Waiting until no layout is pending makes the width and height reflect the latest zoom step
     * rather than the previous one.
     */
    private static ImageView laidOut(Activity activity) throws InterruptedException {
        StartApp.waitFor(() -> !page(activity).isLayoutRequested());
        return page(activity);
    }

    /** Counts pixels of the given colour family: dark text, or the yellow highlight. */
    private static int pixels(ImageView image, boolean highlight) {
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int count = 0;
        // Only every second pixel in each direction is sampled, so counts are about a quarter of
        // the true number of pixels.
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                int pixel = bitmap.getPixel(x, y);
                int red = (pixel >> 16) & 0xff, green = (pixel >> 8) & 0xff, blue = pixel & 0xff;
                // Yellow means strong red and green with weak blue, such as (255, 220, 100); dark
                // text means a channel sum below 200, such as (60, 60, 60), which sums to 180.
                // Alpha is ignored.
                if (highlight ? red > 200 && green > 180 && blue < 150 : red + green + blue < 200) count++;
            }
        }
        return count;
    }

    @Test
    public void pdfOpensAtRequestedPageAndPagesAndZooms() throws Exception {
        SourceActivity activity = open(PDF + "#page=2");
        waitForPdf(activity, "২ / ৩");
        // More than 50 dark sampled pixels show that page text was drawn, not a blank bitmap.
        assertTrue(pixels(page(activity), false) > 50);
        Screens.click(activity, "পরের পৃষ্ঠা");
        waitForPdf(activity, "৩ / ৩");
        // On the last page, the next-page control is disabled.
        assertFalse(Screens.find(activity, "পরের পৃষ্ঠা").isEnabled());
        Screens.click(activity, "আগের পৃষ্ঠা");
        waitForPdf(activity, "২ / ৩");
        View panel = page(activity);
        while (!(panel instanceof ScrollView)) panel = (View) panel.getParent();
        int width = panel.getWidth(), height = laidOut(activity).getHeight();
        assertEquals(width, laidOut(activity).getWidth());
        Screens.click(activity, "বড় করুন");
        // One zoom-in step scales by 1.3; for example, an 800-pixel panel gives round(1040.0) =
        // 1040. The height is allowed 2 pixels for rounding.
        assertEquals(Math.round(width * 1.3f), laidOut(activity).getWidth());
        assertEquals(height * 1.3f, laidOut(activity).getHeight(), 2);
        Screens.click(activity, "ছোট করুন");
        // Two zoom-outs from 1.3 end at the panel width again, so zooming out does not go below
        // fit-to-width.
        Screens.click(activity, "ছোট করুন");
        assertEquals(width, laidOut(activity).getWidth());
    }

    @Test
    public void pageNumberPastTheEndOpensTheLastPage() throws Exception {
        // Out-of-range page numbers are clamped: 99 opens the last of three pages, and 0 opens the
        // first.
        waitForPdf(open(PDF + "#page=99"), "৩ / ৩");
        waitForPdf(open(PDF + "#page=0"), "১ / ৩");
    }

    /**
     * The roll field is the first child of the dialog's LinearLayout. The wait ends either when
     * another dialog has become the latest or when the input shows an error, because rejected
     * input keeps the same dialog open.
     */
    private static void searchRoll(Activity activity, String roll) throws InterruptedException {
        Screens.click(activity, "রোল নম্বর লিখুন");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0);
        input.setText(roll);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog || input.getError() != null);
    }

    @Test
    public void rollSearchListsPagesAndHighlightsTheChosenOne() throws Exception {
        SourceActivity activity = open(PDF);
        waitForPdf(activity, "১ / ৩");
        // An empty roll is refused in place: the dialog stays open with an error asking for 1 to
        // 24 Bengali or English digits.
        searchRoll(activity, "");
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(input.isShowing());
        assertEquals("১ থেকে ২৪টি বাংলা বা ইংরেজি অঙ্ক লিখুন।", ((EditText) ((LinearLayout)
                shadowOf(input).getView()).getChildAt(0)).getError().toString());
        input.dismiss();

        // A roll typed in Bengali digits is found on pages 2 and 3; picking list item 1 opens page
        // 3 and paints more than 20 sampled yellow pixels.
        searchRoll(activity, "২০৫৫১১");
        StartApp.waitFor(() -> "২টি পৃষ্ঠায় পাওয়া গেছে".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        ShadowAlertDialog matches = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[]{"পৃষ্ঠা ২", "পৃষ্ঠা ৩"}, matches.getItems());
        matches.clickOnItem(1);
        waitForPdf(activity, "৩ / ৩");
        assertTrue(pixels(page(activity), true) > 20);
    }

    @Test
    public void rollSearchMatchesWholeNumbersAndReportsMissesAndTextlessPdfs() throws Exception {
        SourceActivity activity = open(PDF);
        waitForPdf(activity, "১ / ৩");
        // Only one page matches, because page 3 holds 1002345 and whole-number matching does not
        // count it as 100234.
        searchRoll(activity, "100234");
        StartApp.waitFor(() -> "১টি পৃষ্ঠায় পাওয়া গেছে".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        searchRoll(activity, "999999");
        StartApp.waitFor(() -> Screens.shows(activity, "এই পিডিএফে রোল নম্বরটি পাওয়া যায়নি।"));

        // A PDF with no searchable text gets its own message, distinct from the not-found message
        // for a miss.
        SourceActivity scan = open("/files/merit-list-scan.pdf");
        waitForPdf(scan, "১ / ১");
        searchRoll(scan, "100234");
        StartApp.waitFor(() -> Screens.shows(scan, "এই পিডিএফে খোঁজার মতো লেখা নেই।"));
    }

    @Test
    public void savesThePdfWhereTheUserPicks() throws Exception {
        SourceActivity activity = open(PDF);
        waitForPdf(activity, "১ / ৩");
        Screens.click(activity, "পিডিএফ ডাউনলোড");
        // Saving asks the system to create a document, suggesting the file name taken from the
        // URL; returning RESULT_OK with a file Uri makes the activity write the PDF there and show
        // a toast.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("bcs-47-preliminary.pdf", request.getStringExtra(Intent.EXTRA_TITLE));
        File target = File.createTempFile("saved", ".pdf");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(target)));
        StartApp.waitFor(() -> "পিডিএফ সংরক্ষণ হয়েছে।".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend" + PDF)), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void webPageKeepsHttpsAndSendsPdfLinksToTheViewerAndBack() throws Exception {
        SourceActivity activity = open("/files/notice.html");
        // The web view is found by position, as the third child of the activity's root
        // LinearLayout.
        WebView web = (WebView) ((LinearLayout) ((FrameLayout) activity.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(2);
        assertEquals(backend.origin() + "/files/notice.html", shadowOf(web).getLastLoadedUrl());
        // Returning true keeps the web view from loading a plain-http link, and the activity shows
        // that the link cannot be opened in the app instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/x"));
        assertTrue(Screens.shows(activity, "এই লিংকটি অ্যাপের ভেতরে খোলা যায় না।"));

        // With two history entries, back goes one step back in the web history (goBack is called
        // once) instead of closing the screen.
        shadowOf(web).pushEntryToHistory(backend.origin() + "/files/notice.html");
        shadowOf(web).pushEntryToHistory(backend.origin() + "/files/notice.html#bcs-47");
        Screens.click(activity, "‹ ফিরুন");
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // A PDF link on the backend opens in the built-in viewer and hides the web view; back then
        // returns to the web view, leaves the activity open and clears the page counter.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, backend.origin() + PDF));
        waitForPdf(activity, "১ / ৩");
        assertEquals(View.GONE, web.getVisibility());
        Screens.click(activity, "‹ ফিরুন");
        assertEquals(View.VISIBLE, web.getVisibility());
        assertFalse(activity.isFinishing());
        assertFalse(Screens.shows(activity, "১ / ৩"));

        // The scheme is accepted in any letter case. Null, a user-info part, an empty host and a
        // non-https scheme are all refused.
        assertTrue(SourceActivity.validUrl("HTTPS://example.org/result.pdf"));
        for (String refused : new String[]{null, "https://user@example.org/", "https:///result.pdf", "file:///sdcard/a.pdf"}) {
            assertFalse(refused, SourceActivity.validUrl(refused));
        }
        Activity plain = Robolectric.buildActivity(SourceActivity.class, new Intent()
                .putExtra(SourceActivity.EXTRA_URL, "http://localhost/files/notice.html")).setup().get();
        // Given a plain-http URL, the activity finishes during setup.
        assertTrue(plain.isFinishing());
    }

    @Test
    public void downloadChecksEveryRedirectSendsCookiesAndCapsTheSize() throws Exception {
        backend.http.createContext("/hop/", exchange -> {
            // /hop/N/ redirects N times before reaching the PDF: /hop/3 goes through hops 3, 2, 1
            // and 0, which is four redirects, and opens. /hop/4 needs five and is refused. A
            // negative count such as -1 redirects to plain http instead.
            String[] parts = exchange.getRequestURI().getPath().split("/");
            int left = Integer.parseInt(parts[2]);
            exchange.getResponseHeaders().set("Location", left == 0 ? PDF
                    : left < 0 ? "http://localhost/files/x.pdf" : "/hop/" + (left - 1) + "/list.pdf");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        backend.http.createContext("/portal/", exchange -> {
            // Only the exact Cookie header "portal=signed-in" gets the PDF; without it the answer
            // is 403 with no body.
            boolean signedIn = "portal=signed-in".equals(exchange.getRequestHeaders().getFirst("Cookie"));
            byte[] body = Files.readAllBytes(Paths.get("stubs/backend" + PDF));
            exchange.sendResponseHeaders(signedIn ? 200 : 403, signedIn ? body.length : -1);
            if (signedIn) exchange.getResponseBody().write(body);
            exchange.close();
        });
        backend.http.createContext("/huge/", exchange -> {
            // The declared length is one byte over 64 MiB and no body is sent, so the download is
            // refused on the declared size alone.
            exchange.sendResponseHeaders(200, 64L * 1024 * 1024 + 1);
            exchange.close();
        });
        waitForPdf(open("/hop/3/list.pdf"), "১ / ৩");
        for (String refused : new String[]{"/hop/4/list.pdf", "/hop/-1/list.pdf", "/portal/list.pdf", "/huge/list.pdf"}) {
            Activity activity = open(refused);
            StartApp.waitFor(() -> Screens.shows(activity, "পিডিএফ খোলা যায়নি। আবার চেষ্টা করুন।"));
        }
        // Once the cookie is set in the web view's CookieManager for the origin, the download
        // sends it and succeeds.
        CookieManager.getInstance().setCookie(backend.origin(), "portal=signed-in");
        waitForPdf(open("/portal/list.pdf"), "১ / ৩");
    }
}
