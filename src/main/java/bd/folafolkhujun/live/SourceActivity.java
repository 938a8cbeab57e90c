/*
 * Shows an https source either as a web page in a restricted WebView or as a PDF that is
 * downloaded to the cache directory and drawn one page at a time as a bitmap. The initial URL,
 * main-frame navigations and WebView downloads all go through validUrl and isPdf. PDF links are
 * sent to showPdf, which hides the WebView and queues the download, open and render on a
 * single-thread executor. Results come back through runOnUiThread and are dropped unless jobNumber
 * still matches the job that started them. The renderer, the temp file and the cached page text
 * are only touched by tasks on that executor, so load, render, search, save and close run strictly
 * in submission order. A roll-number search lists the pages that match and re-renders the chosen
 * page with highlights; pinch and buttons zoom by widening the image inside nested scroll views.
 */
package bd.folafolkhujun.live;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.models.PageMatchBounds;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Builds a vertical frame holding a top bar and a message line. Either the WebView or the PDF
 * panel is added below them and takes the remaining height.
 */
public final class SourceActivity extends Activity {
    /**
     * Intent extra key that open() writes and onCreate reads; a missing or invalid value ends the
     * activity at once.
     */
    static final String EXTRA_URL = "source_url";

    /**
     * 64 MiB (67,108,864 bytes). downloadPdf checks both the declared Content-Length and the
     * running byte count against it.
     */
    private static final long MAX_PDF_BYTES = 64L * 1024L * 1024L;

    /**
     * Pairs a rendered page bitmap with the first highlight rectangle, given as fractions 0..1 of
     * the page size. firstMatch is null when there is no highlight query or nothing was found.
     */
    private static final class RenderedPage {
        final Bitmap bitmap;
        final RectF firstMatch;

        RenderedPage(Bitmap bitmap, RectF firstMatch) {
            this.bitmap = bitmap;
            this.firstMatch = firstMatch;
        }
    }

    /**
     * hasText separates a PDF with no extractable text from one that has text but no match. pages
     * holds zero-based page indexes in ascending order.
     */
    private static final class SearchResult {
        boolean hasText;
        final List<Integer> pages = new ArrayList<>();
    }

    /**
     * One worker thread, so a new load, a page render, a search, a save and closePdf never overlap
     * and always run in the order they were queued.
     */
    private final ExecutorService pdfTasks = Executors.newSingleThreadExecutor();
    private LinearLayout frame;
    private TextView location;
    private TextView message;
    private WebView web;
    private LinearLayout pdfPanel;
    private ImageView image;
    private HorizontalScrollView pdfHorizontal;
    private ScrollView pdfScroll;
    private ScaleGestureDetector pinch;
    /**
     * Set when a second pointer appears and cleared on ACTION_UP or ACTION_CANCEL. While it is
     * set, touches go only to the scale detector.
     */
    private boolean pinchConsumed;
    private boolean dark;
    private boolean english;
    private String source;
    /**
     * Created and closed only on the executor thread. closePdf releases it and also deletes
     * localPdf.
     */
    private PdfRenderer renderer;
    private File localPdf;
    /**
     * Normalized text per page, index 0 = first page. It is built lazily by the first search and
     * reset to null by closePdf, so a new PDF is always re-read.
     */
    private List<String> searchablePages;
    /**
     * Generation counter, raised by each PDF load, page change, return to the web page and
     * destroy. A callback carrying an older value is ignored by isCurrent.
     */
    private int jobNumber;
    /**
     * Zero-based; the counter shown to the user adds one.
     */
    private int pageNumber;
    private int pageCount;
    private boolean pdfActive;
    /**
     * True when the PDF was reached from the WebView. Back then returns to the page instead of
     * finishing, and refresh keeps the same flag.
     */
    private boolean pdfOpenedFromWeb;
    /**
     * Multiplier of the available width, kept between 1 and 4 by scaleTo and reset to 1 for each
     * new PDF.
     */
    private float zoomLevel = 1f;
    /**
     * Request code that onActivityResult matches to recognize the save-location picker.
     */
    private static final int SAVE_PDF = 54;
    private Future<?> searchTask;
    private AlertDialog searchProgress;
    /**
     * Empty means no highlighting. It is set when a search result is picked and cleared by
     * showPdf.
     */
    private String highlightedQuery = "";

    static boolean validUrl(String value) {
        if (value == null) {
            return false;
        }
        Uri uri = Uri.parse(value);
        return "https".equalsIgnoreCase(uri.getScheme())
                && uri.getHost() != null
                && !uri.getHost().isEmpty()
                && uri.getUserInfo() == null;
    }

    /**
     * Only packs the URL into the intent; validation happens in onCreate.
     */
    static void open(Context context, String url) {
        context.startActivity(new Intent(context, SourceActivity.class)
                .putExtra(EXTRA_URL, url));
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        dark = AppAppearance.dark(this);
        english = AppAppearance.english(this);

        source = getIntent().getStringExtra(EXTRA_URL);
        if (!validUrl(source)) {
            finish();
            return;
        }

        PDFBoxResourceLoader.init(getApplicationContext());
        // Each scale event multiplies the current zoom, so factors compound: 1.0 × 1.1 × 1.1 gives
        // 1.21 before clamping in scaleTo.
        pinch = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // image is null whenever no PDF panel is shown, so pinching over the web page
                // changes nothing.
                if (image == null) {
                    return false;
                }
                scaleTo(zoomLevel * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        frame = column();
        frame.setBackgroundColor(color(FolafollUi.BACKGROUND));
        getWindow().setStatusBarColor(dark ? color(FolafollUi.WHITE) : FolafollUi.APRICOT);
        getWindow().setNavigationBarColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? (dark ? color(FolafollUi.WHITE) : FolafollUi.APRICOT) : color(FolafollUi.ACCENT));
        // Light-bar flags are set only in the light theme so the bar icons stay visible. The
        // navigation-bar flag needs API 26.
        int flags = 0;
        if (!dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        }
        frame.setSystemUiVisibility(flags);
        // Pads the frame by the system bars and cutout, plus the keyboard on API 30 and later, so
        // the top bar and content stay uncovered. The insets are returned unconsumed.
        frame.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
            }
            return insets;
        });

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(8), dp(3), dp(8), dp(3));
        top.setBackgroundColor(color(FolafollUi.SOFT));
        // Runs the same path as the system back key, so a PDF opened from the web returns to the
        // page.
        Button back = button("‹ ফিরুন", ignored -> onBackPressed());
        top.addView(back);
        location = new TextView(this);
        location.setTextColor(color(FolafollUi.ACCENT));
        location.setTextSize(12);
        location.setSingleLine();
        location.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams locationParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        locationParams.setMarginStart(dp(10));
        top.addView(location, locationParams);
        // Refresh reloads a PDF with its original origin flag so the way back is kept. source
        // already holds the PDF URL because showPdf overwrites it.
        Button refresh = button("↻", ignored -> {
            if (pdfActive) {
                showPdf(source, pdfOpenedFromWeb);
            } else if (web != null) {
                web.reload();
            }
        });
        refresh.setContentDescription(tr("আবার লোড করুন"));
        top.addView(refresh, new LinearLayout.LayoutParams(dp(48), dp(48)));
        frame.addView(top);

        message = new TextView(this);
        message.setTextColor(color(FolafollUi.ACCENT));
        message.setPadding(dp(12), dp(8), dp(12), dp(8));
        // A live region lets screen readers announce loading and error texts as they change.
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        message.setVisibility(View.GONE);
        frame.addView(message);

        setContentView(frame);
        // Asks for insets straight after the content view is set so the padding is applied before
        // the first draw.
        frame.requestApplyInsets();
        // The first view is chosen only by whether the URL path ends in .pdf.
        if (isPdf(source)) {
            showPdf(source, false);
        } else {
            showWeb(source);
        }
    }

    /**
     * A later call reuses the existing WebView, only making it visible again after a PDF. The
     * first call builds it with JavaScript and DOM storage on, file and content access off, mixed
     * content blocked and no extra windows.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void showWeb(String url) {
        pdfActive = false;
        setMessage("");
        if (web != null) {
            web.setVisibility(View.VISIBLE);
            return;
        }
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }
        // Third-party cookies are refused. First-party cookies stored here are reused by
        // downloadPdf.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe loads are never sent to the PDF viewer; they are blocked only when they
                // fail validUrl.
                if (!request.isForMainFrame()) {
                    return !validUrl(request.getUrl().toString());
                }
                return handleNavigation(request.getUrl().toString());
            }

            // Older overload without a request object; it is handled like a main-frame navigation.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String nextUrl) {
                return handleNavigation(nextUrl);
            }

            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap icon) {
                // While a PDF is shown the host label keeps the PDF host, so page starts in the
                // hidden WebView do not overwrite it.
                if (!pdfActive) {
                    setMessage("");
                    showHost(pageUrl);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures are reported; failed subresources stay silent.
                if (!pdfActive && request.isForMainFrame()) {
                    setMessage("অফিসিয়াল পেজ খোলা যায়নি। আবার চেষ্টা করুন।");
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (!pdfActive && request.isForMainFrame()) {
                    setMessage("অফিসিয়াল পোর্টাল এই অনুরোধ খুলতে পারেনি।");
                }
            }
        });
        // Opens a download in the viewer when the URL path ends in .pdf or the MIME type starts
        // with application/pdf. For example an https URL "/result?id=5" sent as "application/pdf"
        // opens in the app; anything else only shows a message.
        web.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (validUrl(downloadUrl) && (isPdf(downloadUrl)
                    || mimeType != null && mimeType.toLowerCase(Locale.ROOT)
                    .startsWith("application/pdf"))) {
                showPdf(downloadUrl, true);
            } else {
                setMessage("এই ফাইলটি অ্যাপের ভেতরে দেখা যায় না।");
            }
        });
        // Height 0 with weight 1 makes the WebView fill the space left under the top bar and
        // message.
        frame.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
        showHost(url);
        web.loadUrl(url);
    }

    /**
     * Returns true when the WebView must not load the URL itself: either it fails validUrl, or it
     * is a PDF diverted to showPdf. Returning false lets the WebView load it normally.
     */
    private boolean handleNavigation(String nextUrl) {
        if (!validUrl(nextUrl)) {
            setMessage("এই লিংকটি অ্যাপের ভেতরে খোলা যায় না।");
            return true;
        }
        if (isPdf(nextUrl)) {
            showPdf(nextUrl, true);
            return true;
        }
        return false;
    }

    /**
     * The UI-thread part resets page, zoom and highlight and claims a new job number. The executor
     * part downloads, opens and renders the first page to show.
     */
    @SuppressLint("SetTextI18n")
    private void showPdf(String url, boolean keepHistory) {
        // Any search on the previous PDF is cancelled before its renderer and file are closed.
        cancelPdfSearch();
        pdfActive = true;
        pdfOpenedFromWeb = keepHistory;
        source = url;
        // Reads a "#page=N" fragment. The value may exceed the page count; it is clamped once the
        // count is known.
        pageNumber = requestedPage(url);
        pageCount = 0;
        zoomLevel = 1f;
        highlightedQuery = "";
        int job = ++jobNumber;
        int targetPage = pageNumber;

        if (web != null) {
            web.setVisibility(View.GONE);
        }
        removePdfPanel();
        showHost(url);
        setMessage("পিডিএফ লোড হচ্ছে…");

        pdfTasks.execute(() -> {
            // Runs first on the executor, so the previous renderer and temp file are released
            // before the new download. Because the executor has one thread, no render of the old
            // file can still be running.
            closePdf();
            try {
                localPdf = File.createTempFile("folafol-result-", ".pdf", getCacheDir());
                downloadPdf(url, localPdf);
                ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                        localPdf, ParcelFileDescriptor.MODE_READ_ONLY);
                // If PdfRenderer cannot open the file, the descriptor is closed here. Otherwise
                // the renderer keeps it until renderer.close() in closePdf.
                try {
                    renderer = new PdfRenderer(descriptor);
                } catch (Exception e) {
                    descriptor.close();
                    throw e;
                }
                int count = renderer.getPageCount();
                // Clamps the requested page. For example "#page=12" on a 5-page PDF asks for index
                // 11 and renders index 4.
                int safePage = Math.min(targetPage, count - 1);
                RenderedPage rendered = renderPage(safePage, "");
                runOnUiThread(() -> {
                    if (!isCurrent(job)) {
                        // A result from a superseded job is never shown, so its bitmap is recycled
                        // at once.
                        rendered.bitmap.recycle();
                        return;
                    }
                    pageCount = count;
                    pageNumber = safePage;
                    showPdfPanel(rendered);
                });
            } catch (Exception e) {
                // On any failure the partly opened renderer and the temp file are released before
                // the message is shown.
                closePdf();
                runOnUiThread(() -> {
                    if (!isCurrent(job)) {
                        return;
                    }
                    setMessage("পিডিএফ খোলা যায়নি। আবার চেষ্টা করুন।");
                });
            }
        });
    }

    /**
     * Fetches the PDF with manual redirects, allowing at most five hops and checking each one with
     * validUrl, so a hop to http or a URL with user info throws. The fragment is removed first
     * because it only carries the page request.
     */
    private void downloadPdf(String start, File target) throws IOException {
        Uri startUri = Uri.parse(start);
        URL endpoint = new URL(startUri.buildUpon().fragment(null).build().toString());
        for (int redirects = 0; redirects < 5; redirects++) {
            if (!validUrl(endpoint.toString())) {
                throw new IOException("Invalid destination");
            }
            HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
            try {
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(16_000);
                connection.setInstanceFollowRedirects(false);
                // Sends the WebView's cookies for this URL so a session started in the web page
                // also covers the download.
                String cookie = CookieManager.getInstance().getCookie(endpoint.toString());
                if (cookie != null) {
                    connection.setRequestProperty("Cookie", cookie);
                }
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) {
                        throw new IOException("Missing redirect");
                    }
                    endpoint = new URL(endpoint, location);
                    continue;
                }
                // getContentLength is -1 when the size is unknown; then only the running total
                // below limits the size.
                if (code != HttpURLConnection.HTTP_OK || connection.getContentLength() > MAX_PDF_BYTES) {
                    throw new IOException("PDF unavailable");
                }
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(target)) {
                    byte[] buffer = new byte[16_384];
                    long total = 0;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Stops copying when the executor thread has been interrupted.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new IOException("Canceled");
                        }
                        total += read;
                        // The total is checked before each write, so the file on disk never grows
                        // past the cap.
                        if (total > MAX_PDF_BYTES) {
                            throw new IOException("PDF too large");
                        }
                        output.write(buffer, 0, read);
                    }
                }
                return;
            } finally {
                // Runs on every path, including redirects and exceptions, so each hop's connection
                // is released.
                connection.disconnect();
            }
        }
        throw new IOException("Too many redirects");
    }

    /**
     * Fits the page into a 1600 × 2400 box and keeps its aspect ratio. For a 612 × 792 pt page,
     * scale = min(2.614, 3.030) = 2.614, giving 1600 × 2071 pixels.
     */
    private RenderedPage renderPage(int index, String highlight) {
        try (PdfRenderer.Page page = renderer.openPage(index)) {
            float maxSide = 1_600f;
            float maxPixels = 2_400f;
            float scale = Math.min(maxSide / page.getWidth(), maxPixels / page.getHeight());
            int width = Math.max(1, Math.round(page.getWidth() * scale));
            int height = Math.max(1, Math.round(page.getHeight() * scale));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Fills the bitmap with white first so pages without their own background are not
            // drawn on transparency.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            RectF firstMatch = null;
            if (!highlight.isEmpty()) {
                List<RectF> positions = highlightedBounds(page, index, highlight);
                Canvas canvas = new Canvas(bitmap);
                Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
                fill.setColor(0x72FFCD26);
                Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
                stroke.setColor(0xDFCF8A0A);
                stroke.setStyle(Paint.Style.STROKE);
                stroke.setStrokeWidth(1.5f);
                for (RectF match : positions) {
                    // Match rectangles are in page units and are scaled by bitmap size over page
                    // size; left = 100 on a 612-wide page drawn 1600 wide lands at about 261 px.
                    RectF scaled = new RectF(
                            match.left * width / page.getWidth(),
                            match.top * height / page.getHeight(),
                            match.right * width / page.getWidth(),
                            match.bottom * height / page.getHeight());
                    canvas.drawRoundRect(scaled, 2f, 2f, fill);
                    canvas.drawRoundRect(scaled, 2f, 2f, stroke);
                    // Only the first match is kept, as fractions of the page, so it still maps
                    // correctly after zoom changes the displayed width.
                    if (firstMatch == null) {
                        firstMatch = new RectF(
                                match.left / page.getWidth(),
                                match.top / page.getHeight(),
                                match.right / page.getWidth(),
                                match.bottom / page.getHeight());
                    }
                }
            }
            return new RenderedPage(bitmap, firstMatch);
        }
    }

    @SuppressLint("NewApi")
    private List<RectF> highlightedBounds(PdfRenderer.Page page, int index, String highlight) {
        // The platform text search is tried only on API 35 and later, and only when the normalized
        // query is not purely digits. Digit queries, an empty result or a runtime failure fall
        // through to PDFBox on the temp file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
                && !PdfHighlight.normalize(highlight).trim().matches("[0-9]+")) {
            try {
                List<RectF> found = new ArrayList<>();
                for (PageMatchBounds matches : page.searchText(highlight)) {
                    found.addAll(matches.getBounds());
                }
                if (!found.isEmpty()) {
                    return found;
                }
            } catch (RuntimeException ignored) {
                // Fall back to PDFBox below.
            }
        }
        // PDFBox keeps up to 8 MiB in memory and spills to the cache directory, up to 128 MiB in
        // all.
        MemoryUsageSetting memory = MemoryUsageSetting.setupMixed(8L * 1024 * 1024, 128L * 1024 * 1024)
                .setTempDir(getCacheDir());
        try (PDDocument document = PDDocument.load(localPdf, memory)) {
            return PdfHighlight.search(document, index, highlight);
        } catch (IOException | RuntimeException ignored) {
            // A load or search failure gives no highlights instead of failing the page render.
            return Collections.emptyList();
        }
    }

    @SuppressLint("SetTextI18n")
    private void showPdfPanel(RenderedPage rendered) {
        removePdfPanel();
        pdfPanel = column();

        LinearLayout pages = new LinearLayout(this);
        pages.setGravity(Gravity.CENTER);
        Button previous = button("‹", ignored -> changePage(-1));
        previous.setContentDescription(tr("আগের পৃষ্ঠা"));
        // The previous and next buttons are disabled at the ends; goToPage also ignores
        // out-of-range indexes.
        previous.setEnabled(pageNumber > 0);
        pages.addView(previous);
        TextView count = new TextView(this);
        count.setText(String.format(english ? Locale.ENGLISH : new Locale("bn"), "%d / %d", pageNumber + 1, pageCount));
        count.setContentDescription(tr("পিডিএফ পৃষ্ঠা ") + (pageNumber + 1));
        pages.addView(count);
        Button next = button("›", ignored -> changePage(1));
        next.setContentDescription(tr("পরের পৃষ্ঠা"));
        next.setEnabled(pageNumber + 1 < pageCount);
        pages.addView(next);
        // Zoom buttons step by a factor of 1.3 around the frame centre, e.g. 1.0 → 1.3 → 1.69.
        // Zooming out at 1.0 stays at 1.0 because scaleTo clamps.
        Button zoomOut = button("−", ignored -> scaleTo(zoomLevel / 1.3f, frame.getWidth() / 2f, frame.getHeight() / 2f));
        zoomOut.setContentDescription(tr("ছোট করুন"));
        pages.addView(zoomOut);
        Button zoomIn = button("+", ignored -> scaleTo(zoomLevel * 1.3f, frame.getWidth() / 2f, frame.getHeight() / 2f));
        zoomIn.setContentDescription(tr("বড় করুন"));
        pages.addView(zoomIn);
        pdfPanel.addView(pages);

        LinearLayout tools = new LinearLayout(this);
        tools.setGravity(Gravity.CENTER);
        tools.addView(button("রোল নম্বর লিখুন", ignored -> showPdfSearch()));
        tools.addView(button("পিডিএফ ডাউনলোড", ignored -> chooseSaveLocation()));
        pdfPanel.addView(tools);

        pdfScroll = new ScrollView(this);
        pdfHorizontal = new HorizontalScrollView(this);
        pdfHorizontal.setOverScrollMode(View.OVER_SCROLL_NEVER);
        image = new ImageView(this);
        image.setAdjustViewBounds(true);
        image.setImageBitmap(rendered.bitmap);
        image.setContentDescription(tr("অফিসিয়াল পিডিএফের পৃষ্ঠা"));
        // A HorizontalScrollView ignores its child's width, so a frame between them holds the
        // image at imageWidth().
        FrameLayout page = new FrameLayout(this);
        page.addView(image, new FrameLayout.LayoutParams(imageWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        pdfHorizontal.addView(page);
        pdfScroll.addView(pdfHorizontal, new FrameLayout.LayoutParams(
                -1, ViewGroup.LayoutParams.WRAP_CONTENT));
        pdfPanel.addView(pdfScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        frame.addView(pdfPanel, new LinearLayout.LayoutParams(-1, 0, 1));
        // Scrolling to the first match waits for layout, because view sizes are zero until then.
        if (rendered.firstMatch != null) {
            final ImageView visible = image;
            final ScrollView vertical = pdfScroll;
            final HorizontalScrollView horizontal = pdfHorizontal;
            visible.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // One-shot listener; it removes itself on the first layout.
                    visible.removeOnLayoutChangeListener(this);
                    // If another page or PDF has replaced this image since, the scroll is skipped.
                    if (visible != image) {
                        return;
                    }
                    vertical.post(() -> {
                        if (visible != image) {
                            return;
                        }
                        // Places the match about a third down the viewport. For top = 0.5 on a
                        // 2000 px image with a 900 px viewport, y = 1000 and the scroll is 700.
                        int y = Math.round(rendered.firstMatch.top * visible.getHeight());
                        int x = Math.round(rendered.firstMatch.left * visible.getWidth());
                        vertical.scrollTo(0, Math.max(0, y - vertical.getHeight() / 3));
                        horizontal.scrollTo(Math.max(0, x - horizontal.getWidth() / 3), 0);
                    });
                }
            });
        }
        setMessage("");
    }

    private void changePage(int delta) {
        goToPage(pageNumber + delta);
    }

    /**
     * Keeps the current highlight query, so moving between pages after a search still highlights
     * the number on each page.
     */
    private void goToPage(int index) {
        if (index < 0 || index >= pageCount) {
            return;
        }
        int job = ++jobNumber;
        String highlight = highlightedQuery;
        // Removing the panel at once also clears image, so pinch and the zoom buttons stay
        // inactive until the new page arrives.
        removePdfPanel();
        setMessage("পৃষ্ঠা লোড হচ্ছে…");
        pdfTasks.execute(() -> {
            try {
                RenderedPage rendered = renderPage(index, highlight);
                runOnUiThread(() -> {
                    if (!isCurrent(job)) {
                        rendered.bitmap.recycle();
                        return;
                    }
                    pageNumber = index;
                    showPdfPanel(rendered);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isCurrent(job)) {
                        setMessage("পিডিএফ পৃষ্ঠা খোলা যায়নি।");
                    }
                });
            }
        });
    }

    /**
     * When a second finger touches a shown PDF page, a single cancel is sent to the normal view
     * tree so the scroll views stop dragging. The rest of the gesture goes only to the scale
     * detector until ACTION_UP or ACTION_CANCEL.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (pinch != null && image != null && pdfActive) {
            int action = event.getActionMasked();
            if (event.getPointerCount() > 1 && !pinchConsumed) {
                pinchConsumed = true;
                MotionEvent cancellation = MotionEvent.obtain(event);
                cancellation.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancellation);
                cancellation.recycle();
            }
            // The detector sees every event, including single-finger ones, so it can track the
            // start of a gesture.
            pinch.onTouchEvent(event);
            if (pinchConsumed) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    pinchConsumed = false;
                }
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Clamps the zoom to 1..4 and ignores changes under 0.01. It keeps the content point under the
     * focus fixed: (scroll + focus offset) × new / old − focus offset. For example scrollX 0 and a
     * focus 200 px in, going from zoom 1 to 2, gives nextX = 200.
     */
    private void scaleTo(float nextZoom, float focusX, float focusY) {
        if (image == null) {
            return;
        }
        float previous = zoomLevel;
        zoomLevel = Math.max(1f, Math.min(4f, nextZoom));
        if (Math.abs(zoomLevel - previous) < 0.01f) {
            return;
        }
        HorizontalScrollView horizontal = pdfHorizontal;
        ScrollView vertical = pdfScroll;
        int[] horizontalLocation = new int[2];
        horizontal.getLocationOnScreen(horizontalLocation);
        float focusInViewportX = focusX - horizontalLocation[0];
        int[] verticalLocation = new int[2];
        vertical.getLocationOnScreen(verticalLocation);
        float focusInViewportY = focusY - verticalLocation[1];
        int nextX = Math.max(0, Math.round(
                (horizontal.getScrollX() + focusInViewportX) * zoomLevel / previous - focusInViewportX));
        int nextY = Math.max(0, Math.round(
                (vertical.getScrollY() + focusInViewportY) * zoomLevel / previous - focusInViewportY));
        // Only the width changes; adjustViewBounds lets the height follow the bitmap's aspect
        // ratio.
        image.getLayoutParams().width = imageWidth();
        image.requestLayout();
        // The scroll waits for the relayout that makes the wider content scrollable. It is skipped
        // if the panel was replaced meanwhile.
        image.post(() -> {
            if (pdfHorizontal == horizontal && pdfScroll == vertical) {
                horizontal.scrollTo(nextX, 0);
                vertical.scrollTo(0, nextY);
            }
        });
    }

    @SuppressLint("SetTextI18n")
    private void showPdfSearch() {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint(tr("রোল নম্বর লিখুন"));
        input.setKeyListener(DigitsKeyListener.getInstance(
                "0123456789০১২৩৪৫৬৭৮৯"));
        input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
        LinearLayout holder = column();
        holder.setPadding(dp(20), 0, dp(20), 0);
        holder.addView(input);

        AlertDialog dialog = new AlertDialog.Builder(this, AppAppearance.dialogTheme(this))
                .setTitle(tr("রোল নম্বর লিখুন"))
                .setView(holder)
                .setNegativeButton(tr("বন্ধ করুন"), null)
                .setPositiveButton(tr("খুঁজুন"), null)
                .create();
        dialog.setOnShowListener(shown -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
                // The trimmed text passes through MainActivity.latinDigits and must then be 1 to
                // 24 ASCII digits.
                String query = MainActivity.latinDigits(input.getText().toString().trim());
                if (!query.matches("[0-9]{1,24}")) {
                    input.setError(tr("১ থেকে ২৪টি বাংলা বা ইংরেজি অঙ্ক লিখুন।"));
                    return;
                }
                dialog.dismiss();
                searchPdf(query);
            });
        });
        dialog.show();
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("SetTextI18n")
    private void searchPdf(String query) {
        cancelPdfSearch();
        AlertDialog dialog = new AlertDialog.Builder(this, AppAppearance.dialogTheme(this))
                .setTitle(tr("রোল নম্বর লিখুন"))
                .setMessage(tr("রোল নম্বর খোঁজা হচ্ছে…"))
                .setNegativeButton(tr("বাতিল"), (ignored, which) -> cancelPdfSearch())
                .setOnCancelListener(ignored -> cancelPdfSearch())
                .create();
        searchProgress = dialog;
        dialog.show();
        // submit returns a Future that cancelPdfSearch can interrupt. The search waits behind any
        // queued load or render.
        searchTask = pdfTasks.submit(() -> {
            try {
                SearchResult result = findInPdf(query);
                runOnUiThread(() -> showMatches(dialog, query, result));
            } catch (IOException | RuntimeException e) {
                runOnUiThread(() -> {
                    if (!finishSearch(dialog)) {
                        return;
                    }
                    setMessage("এই পিডিএফে রোল নম্বর খোঁজা যায়নি।");
                });
            }
        });
    }

    /**
     * Calling it with no search running only clears fields. searchProgress is cleared before
     * dismiss so a late result fails the check in finishSearch and is dropped.
     */
    private void cancelPdfSearch() {
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        searchTask = null;
        AlertDialog progress = searchProgress;
        searchProgress = null;
        if (progress != null) {
            progress.dismiss();
        }
    }

    /**
     * Returns true only while this dialog is still the current progress dialog and the activity is
     * alive and showing a PDF; it then clears the search state and dismisses the dialog. Cancelled
     * or stale searches return false and their results are discarded.
     */
    private boolean finishSearch(AlertDialog dialog) {
        if (searchProgress != dialog || isFinishing() || isDestroyed() || !pdfActive) {
            return false;
        }
        searchProgress = null;
        searchTask = null;
        dialog.dismiss();
        return true;
    }

    /**
     * Reuses the cached page text when present. Each page checks for cancellation, and any
     * non-empty page sets hasText. A page matches when PdfHighlight.find returns 0 or more.
     */
    private SearchResult findInPdf(String query) throws IOException {
        if (renderer == null || localPdf == null) {
            throw new IOException("PDF unavailable");
        }
        if (searchablePages == null) {
            searchablePages = readPdfText();
        }
        SearchResult result = new SearchResult();
        for (int index = 0; index < searchablePages.size(); index++) {
            checkCancellation();
            String pageText = searchablePages.get(index);
            result.hasText |= !pageText.isEmpty();
            if (PdfHighlight.find(pageText, query, 0, true) >= 0) {
                result.pages.add(index);
            }
        }
        return result;
    }

    /**
     * With no matches, the message tells apart a PDF without text from one without this number.
     * Otherwise it lists one-based page labels; picking one sets the highlight query and jumps to
     * that page.
     */
    private void showMatches(AlertDialog progress, String query, SearchResult result) {
        if (!finishSearch(progress)) {
            return;
        }
        List<Integer> matches = result.pages;
        if (matches.isEmpty()) {
            setMessage(result.hasText
                    ? "এই পিডিএফে রোল নম্বরটি পাওয়া যায়নি।"
                    : "এই পিডিএফে খোঁজার মতো লেখা নেই।");
            return;
        }
        String[] labels = new String[matches.size()];
        for (int index = 0; index < matches.size(); index++) {
            labels[index] = (english ? "Page " : "পৃষ্ঠা ") + localized(matches.get(index) + 1);
        }
        // English singular or plural: "Found on 1 page", "Found on 3 pages".
        String title = english
                ? "Found on " + matches.size() + (matches.size() == 1 ? " page" : " pages")
                : localized(matches.size()) + "টি পৃষ্ঠায় পাওয়া গেছে";
        setMessage("");
        new AlertDialog.Builder(this, AppAppearance.dialogTheme(this))
                .setTitle(title)
                .setItems(labels, (ignored, which) -> {
                    highlightedQuery = query;
                    goToPage(matches.get(which));
                })
                .setNegativeButton(tr("বন্ধ করুন"), null)
                .show();
    }

    /**
     * Turns a thread interrupt into an IOException, which the search task's catch then handles.
     */
    private static void checkCancellation() throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new IOException("Canceled");
        }
    }

    /**
     * PDFBox counts pages from 1, so page p goes to list index p − 1, the same index PdfRenderer
     * uses. Across all pages, 8,000,000 characters are allowed: at 25,000 per page, page 321
     * pushes the budget below zero and throws.
     */
    private List<String> readPdfText() throws IOException {
        List<String> pages = new ArrayList<>();
        MemoryUsageSetting memory = MemoryUsageSetting.setupMixed(8L * 1024 * 1024, 128L * 1024 * 1024)
                .setTempDir(getCacheDir());
        int remainingCharacters = 8_000_000;
        try (PDDocument document = PDDocument.load(localPdf, memory)) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Sorting by position makes the text follow the visual layout rather than the order in
            // the content stream.
            stripper.setSortByPosition(true);
            for (int page = 1; page <= document.getNumberOfPages(); page++) {
                checkCancellation();
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                String text = PdfHighlight.normalize(stripper.getText(document)).trim();
                remainingCharacters -= text.length();
                if (remainingCharacters < 0) {
                    throw new IOException("PDF text exceeds the supported size");
                }
                pages.add(text);
            }
        }
        return pages;
    }

    /**
     * Formats with the English or the Bengali locale, matching the page counter.
     */
    private String localized(int number) {
        return String.format(english ? Locale.ENGLISH : new Locale("bn"), "%d", number);
    }

    /**
     * Suggests the last path segment as the file name when it ends in .pdf, otherwise a default.
     * Characters outside A–Z, a–z, 0–9, "_", "." and "-" become "_", so "my result.pdf" becomes
     * "my_result.pdf".
     */
    private void chooseSaveLocation() {
        String name = Uri.parse(source).getLastPathSegment();
        if (name == null || !name.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            name = "folafol-result.pdf";
        }
        Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_TITLE, name.replaceAll(
                        "[^A-Za-z0-9_.-]", "_"));
        try {
            startActivityForResult(request, SAVE_PDF);
        } catch (ActivityNotFoundException e) {
            setMessage("ফাইল সংরক্ষণের স্থান খোলা যায়নি।");
        }
    }

    /**
     * Copies the temp file to the chosen document on the executor, so it runs after any queued
     * load. If the PDF was closed meanwhile, it reports failure.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != SAVE_PDF || resultCode != RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        Uri destination = data.getData();
        pdfTasks.execute(() -> {
            try {
                if (localPdf == null || !localPdf.isFile()) {
                    throw new IOException("PDF is unavailable");
                }
                try (InputStream input = new FileInputStream(localPdf);
                     OutputStream output = getContentResolver().openOutputStream(destination, "w")) {
                    if (output == null) {
                        throw new IOException("Unable to write PDF");
                    }
                    byte[] buffer = new byte[16_384];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                }
                showSaveStatus("পিডিএফ সংরক্ষণ হয়েছে।");
            } catch (Exception e) {
                showSaveStatus("পিডিএফ সংরক্ষণ করা যায়নি।");
            }
        });
    }

    private void showSaveStatus(String text) {
        // Posted to the UI thread; nothing is shown once the activity is destroyed.
        runOnUiThread(() -> {
            if (!isDestroyed()) {
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (pdfActive && pdfOpenedFromWeb && web != null) {
            cancelPdfSearch();
            // Raising the job number makes any load or render still in flight drop its result.
            jobNumber++;
            // The close is queued, so it runs after any task that is still using the renderer.
            pdfTasks.execute(this::closePdf);
            removePdfPanel();
            showWeb(web.getUrl());
            showHost(web.getUrl());
        } else if (!pdfActive && web != null && web.canGoBack()) {
            web.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        cancelPdfSearch();
        jobNumber++;
        if (web != null) {
            web.stopLoading();
            frame.removeView(web);
            web.destroy();
        }
        pdfTasks.execute(this::closePdf);
        pdfTasks.shutdown();
        super.onDestroy();
    }

    /**
     * Must run on the executor thread. It also drops the cached text, so the next search re-reads
     * the new file.
     */
    private void closePdf() {
        searchablePages = null;
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        if (localPdf != null) {
            localPdf.delete();
            localPdf = null;
        }
    }

    /**
     * Clearing image also turns off pinch handling and scaleTo until a new panel is shown.
     */
    private void removePdfPanel() {
        if (pdfPanel != null) {
            frame.removeView(pdfPanel);
            pdfPanel = null;
            image = null;
        }
    }

    /**
     * A callback may apply its result only if the activity is alive, a PDF is active and no newer
     * job has started.
     */
    private boolean isCurrent(int job) {
        return !isDestroyed() && !isFinishing() && pdfActive && jobNumber == job;
    }

    /**
     * Frame width minus padding, times the zoom. Before the first layout the width is 0, so the
     * screen width is used instead: 1080 px at zoom 1.69 gives 1825 px.
     */
    private int imageWidth() {
        int available = frame.getWidth() - frame.getPaddingLeft() - frame.getPaddingRight();
        if (available <= 0) {
            available = getResources().getDisplayMetrics().widthPixels;
        }
        return Math.round(available * zoomLevel);
    }

    private void showHost(String url) {
        // Shows only the host, or nothing for a URL that fails validUrl.
        location.setText(validUrl(url) ? Uri.parse(url).getHost() : "");
    }

    /**
     * Checks only the path, so the query is ignored: "/r.PDF?x=1" counts as a PDF.
     */
    private static boolean isPdf(String url) {
        String path = Uri.parse(url).getPath();
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".pdf");
    }

    /**
     * "#page=3" gives index 2. Page 0, leading zeros or more than seven digits fall back to 0; the
     * largest accepted value, 9,999,999, still fits an int.
     */
    private static int requestedPage(String url) {
        String fragment = Uri.parse(url).getFragment();
        if (fragment != null && fragment.matches("page=[1-9][0-9]{0,6}")) {
            return Integer.parseInt(fragment.substring(5)) - 1;
        }
        return 0;
    }

    /**
     * An empty value hides the line, so setMessage("") clears any status or error.
     */
    private void setMessage(String value) {
        message.setText(tr(value));
        message.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private Button button(String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(tr(label));
        button.setTextColor(color(FolafollUi.ACCENT));
        button.setBackground(FolafollUi.touch(this, color(FolafollUi.WHITE), 10, color(FolafollUi.BORDER)));
        button.setTextSize(14);
        button.setPadding(dp(10), dp(3), dp(10), dp(3));
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Passes the theme flag and the light-theme colour to AppAppearance.color.
     */
    private int color(int light) {
        return AppAppearance.color(dark, light);
    }

    private String tr(String text) {
        return AppAppearance.text(english, text);
    }

    /**
     * Rounds dp to pixels; 48 dp at density 2.75 is 132 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
