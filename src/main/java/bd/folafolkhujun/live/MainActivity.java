/*
 * Single-screen activity that turns a JSON release catalog into a searchable, filterable, paged
 * list and a detail page, rebuilding its whole view tree from code each time the screen changes. A
 * bundled asset catalog loads first, a cached live catalog for the configured backend may replace
 * it, and refreshCatalog swaps in a fresh copy on a two-thread executor whose results are applied
 * on the UI thread. Navigation state (query, filter, selectedCategory, page, catalogScroll,
 * activeId) lives in fields that showCatalog, renderResults and showDetail read, and it survives
 * recreation through onSaveInstanceState. Incoming intents can steer into a particular release or
 * the saved view, and the detail page can check a roll number against the backend.
 */
package bd.folafolkhujun.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
	/**
	 * Intent extra naming the screen to open; openDestination acts only on the values home and
	 * saved and removes the extra once it has been used.
	 */
	static final String EXTRA_DESTINATION = "folafoll_screen";

	/**
	 * Number of cards per page; page is a zero-based index that renderResults clamps into range.
	 */
	private static final int PAGE_SIZE = 10;
	/**
	 * VIEWS and VIEW_LABELS are parallel arrays, and filterButtons is filled in the same order, so
	 * updateChips can pair a chip index with a VIEWS index. The today filter has no chip and is
	 * set only from the today panel.
	 */
	private static final String[] VIEWS = {"upcoming", "published", "category"};
	private static final String[] VIEW_LABELS = {"আসন্ন ফলাফল", "প্রকাশিত ফলাফল", "ক্যাটাগরি"};
	/**
	 * Parallel to CATEGORY_LABELS; categoryName and showCategories depend on the two keeping the
	 * same length and order. saved is not a catalog category but selects releases flagged in
	 * preferences.
	 */
	private static final String[] CATEGORIES = {"all", "board", "job", "admission", "competition", "saved"};
	private static final String[] CATEGORY_LABELS = {"সব বিভাগ", "শিক্ষা বোর্ড", "চাকরি", "ভর্তি", "প্রতিযোগিতা", "সংরক্ষিত ফলাফল"};
	/**
	 * Current catalog, kept newest-published first by replaceCatalog; only the UI thread reads or
	 * replaces it.
	 */
	private final List<Release> releases = new ArrayList<>();
	private final List<Button> filterButtons = new ArrayList<>();
	/**
	 * Shared by catalog refreshes and roll lookups; work posts back with runOnUiThread, and
	 * onDestroy interrupts whatever is still running.
	 */
	private final ExecutorService network = Executors.newFixedThreadPool(2);
	/**
	 * preferences holds one boolean per release id for the saved flag; connection holds the
	 * user-entered backend URL plus the last live catalog and the project it came from.
	 */
	private SharedPreferences preferences;
	private SharedPreferences connection;
	private BackendApi api;
	private LinearLayout resultList;
	private LinearLayout todayPanel;
	private LinearLayout toolbar;
	private ScrollView screenScroll;
	private TextView connectionLabel;
	private String connectionStatus = "";
	/**
	 * Release id from a notification that was not yet in the catalog; refreshCatalog retries it
	 * once and then clears it with a toast.
	 */
	private String pendingAlert = "";
	private String query = "";
	private String filter = "all";
	private String selectedCategory = "all";
	private String privacyUrl = "";
	/**
	 * Empty while the catalog is shown, otherwise the id of the release on the detail page; back
	 * handling, state saving and appearance changes branch on it.
	 */
	private String activeId = "";
	/**
	 * Scroll offset to restore when the catalog is rebuilt; captured before leaving for a detail
	 * page or redrawing for an appearance change, and reset to zero on navigation.
	 */
	private int catalogScroll = 0;
	private int page;
	/**
	 * Set false when the bundled catalog fails to load and true whenever replaceCatalog succeeds;
	 * drives the empty-list message and the fallback button.
	 */
	private boolean catalogAvailable = true;
	/**
	 * True when the bundled connection asset supplies a URL, which hides the connection option in
	 * the settings menu.
	 */
	private boolean fixedConnection;
	/**
	 * Guards refreshCatalog against overlapping requests; cleared by the result callback or by a
	 * connection change.
	 */
	private boolean refreshing;
	private boolean dark;
	private boolean english;
	/**
	 * Theme colours recomputed by readAppearance from the dark flag; views built earlier keep
	 * their old colours, so a theme change rebuilds the screen.
	 */
	private int accent;
	private int ink;
	private int muted;
	private int background;
	private int soft;
	private int border;
	private int surface;

	/**
	 * Colours must be read before any view is built, and the bundled catalog loads before
	 * loadConnection so that a cached live catalog for the same backend replaces it. After
	 * recreation the detail page is restored only if its release still exists; otherwise the
	 * restored filters feed the catalog. A notification intent is handled last so it can override
	 * either screen.
	 */
	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		preferences = getSharedPreferences("saved", MODE_PRIVATE);
		connection = getSharedPreferences("catalog_connection", MODE_PRIVATE);
		readAppearance();
		loadReleases();
		loadConnection();
		if (saved != null) {
			query = saved.getString("query", "");
			filter = saved.getString("filter", "all");
			selectedCategory = saved.getString("category", "all");
			catalogScroll = saved.getInt("catalogScroll");
			page = saved.getInt("page");
			String restored = saved.getString("activeId", "");
			for (Release release : releases) {
				if (release.id.equals(restored)) {
					showDetail(release);
					openNotification(getIntent());
					return;
				}
			}
		}
		if (!openDestination(getIntent())) showCatalog();
		openNotification(getIntent());
	}

	/**
	 * Runs when the activity receives a new launch; setIntent keeps getIntent in step, and both
	 * handlers consume their extras so a later recreation does not act on them again.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		openDestination(intent);
		openNotification(intent);
	}

	/**
	 * Returns true only when it built a screen, letting onCreate skip its default showCatalog.
	 * Removing the extra keeps a recreated activity from resetting the user's filters.
	 */
	private boolean openDestination(Intent intent) {
		String destination = intent.getStringExtra(EXTRA_DESTINATION);
		if (!"home".equals(destination) && !"saved".equals(destination)) return false;
		intent.removeExtra(EXTRA_DESTINATION);
		navigate(destination);
		return true;
	}

	/**
	 * Shared by the bottom navigation and the settings menu. Anything other than alerts or saved
	 * resets to the unfiltered home list, clearing search, scroll and page.
	 */
	private void navigate(String destination) {
		if ("alerts".equals(destination)) {
			startActivity(new Intent(this, AlertSettingsActivity.class));
			return;
		}
		boolean savedScreen = "saved".equals(destination);
		query = "";
		filter = savedScreen ? "category" : "all";
		selectedCategory = savedScreen ? "saved" : "all";
		catalogScroll = 0;
		page = 0;
		showCatalog();
	}

	/**
	 * The id must be a lowercase slug of letters and digits joined by single hyphens, so ab-12
	 * passes while Ab_12 or a--b is ignored. Unknown ids are parked in pendingAlert and a refresh
	 * is started so that a newer catalog can supply them.
	 */
	private void openNotification(Intent intent) {
		String id = intent.getStringExtra("result_notification_release");
		if (id == null || !id.matches("[a-z0-9]+(?:-[a-z0-9]+)*")) return;
		intent.removeExtra("result_notification_release");
		pendingAlert = id;
		if (!showPendingAlert()) refreshCatalog();
	}

	/**
	 * Opens the detail page for pendingAlert if the current catalog has it, clearing the pending
	 * id; returns false when nothing is pending or the id is absent.
	 */
	private boolean showPendingAlert() {
		if (pendingAlert.isEmpty()) return false;
		for (Release release : releases) {
			if (!release.id.equals(pendingAlert)) continue;
			pendingAlert = "";
			showDetail(release);
			return true;
		}
		return false;
	}

	/**
	 * Refreshes on every resume; the refreshing flag prevents a second request while one is still
	 * running.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		refreshCatalog();
		AlertJob.checkNow(this);
	}

	/**
	 * shutdownNow interrupts pending work; callbacks that still arrive are dropped by their
	 * isDestroyed checks.
	 */
	@Override
	protected void onDestroy() {
		network.shutdownNow();
		super.onDestroy();
	}

	/**
	 * On the catalog the live scroll position is saved; on a detail page the catalog position
	 * captured when the card was tapped is kept instead.
	 */
	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putString("query", query);
		state.putString("filter", filter);
		state.putString("category", selectedCategory);
		state.putString("activeId", activeId);
		state.putInt("page", page);
		state.putInt("catalogScroll", activeId.isEmpty() ? screenScroll.getScrollY() : catalogScroll);
	}

	/**
	 * Back steps out one level at a time: detail page to catalog, then any search or filter back
	 * to the plain list, and only then out of the activity.
	 */
	@Override
	public void onBackPressed() {
		if (!activeId.isEmpty()) {
			showCatalog();
		} else if (!query.isEmpty() || !filter.equals("all")) {
			query = "";
			filter = "all";
			selectedCategory = "all";
			catalogScroll = 0;
			page = 0;
			showCatalog();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Reads a whole asset as UTF-8 in 4 KB chunks; both streams close through try-with-resources
	 * even if reading fails.
	 */
	private String assetText(String name) throws IOException {
		try (InputStream input = getAssets().open(name); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			byte[] bytes = new byte[4096];
			int read;
			while ((read = input.read(bytes)) != -1) output.write(bytes, 0, read);
			return new String(output.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Builds the new list completely before touching releases, so a malformed entry throws with
	 * the old catalog intact. Entries without an id or title are dropped, and a repeated id keeps
	 * only its first occurrence. Sorting compares published as yyyy-MM-dd strings in reverse, so
	 * newer dates come first and releases with no date sink to the end.
	 */
	private void replaceCatalog(JSONArray source) throws JSONException {
		List<Release> updated = new ArrayList<>();
		Set<String> ids = new HashSet<>();
		for (int index = 0; index < source.length(); index++) {
			Release release = new Release(source.getJSONObject(index));
			if (!release.id.isEmpty() && !release.title.isEmpty() && ids.add(release.id)) updated.add(release);
		}
		Collections.sort(updated, (first, second) -> second.published.compareTo(first.published));
		releases.clear();
		releases.addAll(updated);
		catalogAvailable = true;
	}

	/**
	 * Loads the catalog shipped in assets; any failure leaves releases unchanged and marks the
	 * catalog unavailable.
	 */
	private void loadReleases() {
		try {
			JSONObject catalog = new JSONObject(assetText("catalog.json"));
			replaceCatalog(catalog.getJSONArray("releases"));
		} catch (Exception ignored) {
			catalogAvailable = false;
		}
	}

	/**
	 * A URL in the bundled connection asset fixes the backend; otherwise the URL the user stored
	 * is used. The cached live catalog is applied only if it was saved for this same project URL,
	 * so switching backends never shows another backend's list. If no BackendApi could be built
	 * the status reads as offline; if only the cache failed to parse, the waiting status stays.
	 */
	private void loadConnection() {
		try {
			JSONObject configuration = new JSONObject(assetText("connection.json"));
			privacyUrl = value(configuration, "privacy_url");
			fixedConnection = !value(configuration, "url").isEmpty();
			api = fixedConnection
					? new BackendApi(value(configuration, "url"))
					: new BackendApi(connection.getString("url", ""));
			connectionStatus = "সংযোগের অপেক্ষায়";
			String cached = api.projectUrl.equals(connection.getString("cache_project", ""))
					? connection.getString("cache", "") : "";
			if (!cached.isEmpty()) replaceCatalog(new JSONArray(cached));
		} catch (Exception ignored) {
			if (api == null) connectionStatus = "অফলাইন তালিকা";
		}
	}

	/**
	 * The positive button's listener is installed in the show listener because the default one
	 * always dismisses the dialog; this way an invalid URL keeps the dialog open with an error
	 * message. A changed backend cancels the alert job, stores the URL, drops the old cache, falls
	 * back to the bundled catalog and clears refreshing so the refresh below is not blocked by a
	 * request to the previous backend.
	 */
	private void showConnection() {
		LinearLayout panel = column();
		panel.setPadding(dp(22), dp(8), dp(22), 0);
		TextView status = text("ক্যাটালগ চালুর জন্য প্রকল্পের তথ্য দিন।", 14, muted, false);
		panel.addView(status);
		EditText url = new EditText(this);
		url.setSingleLine(true);
		url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		url.setHint("https://folafoll.example/api/index.php");
		url.setContentDescription(tr("Supabase প্রকল্পের URL"));
		if (api != null) url.setText(api.projectUrl);
		add(panel, url, 8, -2);
		AlertDialog dialog = new AlertDialog.Builder(this, AppAppearance.dialogTheme(this))
				.setTitle(tr("লাইভ ফলাফল সংযোগ"))
				.setView(panel)
				.setNegativeButton(tr("ফিরুন"), null)
				.setPositiveButton(tr("সংযোগ করুন"), null)
				.create();
		dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
				.setOnClickListener(view -> {
					try {
						BackendApi next = new BackendApi(url.getText().toString());
						if (api == null || !api.projectUrl.equals(next.projectUrl)) {
							AlertJob.cancel(this);
							api = next;
							refreshing = false;
							connection.edit().putString("url", api.projectUrl).remove("cache").apply();
							loadReleases();
							if (activeId.isEmpty() && resultList != null) renderResults();
						}
						dialog.dismiss();
						refreshCatalog();
					} catch (IllegalArgumentException error) {
						status.setText(tr("HTTPS Folafoll API লিংকটি দিন।"));
					}
				}));
		dialog.show();
	}

	/**
	 * Stores the untranslated status so a rebuilt catalog can show it, and updates the label if
	 * one exists.
	 */
	private void showConnectionStatus(String status) {
		connectionStatus = status;
		if (connectionLabel != null) connectionLabel.setText(tr(status));
	}

	/**
	 * The backend is captured in current so the callback can tell whether the connection changed
	 * while the request ran; if api no longer matches, the result is discarded. A successful
	 * catalog replaces the list, is cached with its project URL for the next start, and then
	 * either opens a pending notification or redraws the list when the catalog screen is showing.
	 */
	private void refreshCatalog() {
		if (api == null || refreshing) return;
		refreshing = true;
		showConnectionStatus("ফলাফল হালনাগাদ হচ্ছে…");
		BackendApi current = api;
		network.execute(() -> {
			try {
				JSONArray fresh = current.catalog();
				runOnUiThread(() -> {
					if (isDestroyed() || api != current) return;
					refreshing = false;
					try {
						replaceCatalog(fresh);
						connection.edit()
								.putString("cache_project", current.projectUrl)
								.putString("cache", fresh.toString())
								.apply();
						showConnectionStatus("লাইভ ক্যাটালগ");
						// A pending id that is still missing after a fresh catalog is given up
						// with a toast rather than kept for later refreshes.
						if (!showPendingAlert() && activeId.isEmpty() && resultList != null) renderResults();
						if (!pendingAlert.isEmpty()) {
							pendingAlert = "";
							Toast.makeText(this, tr("ফলাফলটি বর্তমানে পাওয়া যাচ্ছে না।"), Toast.LENGTH_LONG).show();
						}
					} catch (Exception ignored) {
						// replaceCatalog fails before clearing anything, so the previous list
						// stays on screen.
						showConnectionStatus("হালনাগাদ ব্যর্থ · পুরোনো তালিকা");
					}
				});
			} catch (Exception ignored) {
				// Network or parse failure: the old list stays and the failure is reported, unless
				// the backend was replaced meanwhile.
				runOnUiThread(() -> {
					if (isDestroyed() || api != current) return;
					refreshing = false;
					showConnectionStatus("হালনাগাদ ব্যর্থ · পুরোনো তালিকা");
				});
			}
		});
	}

	/**
	 * Replaces the whole content view and rebinds toolbar and screenScroll, so callers must call
	 * it before using those fields. The returned column inside the scroll view is where each
	 * screen adds its content; the bottom navigation routes through navigate.
	 */
	private LinearLayout setupScreen(String activeTab) {
		LinearLayout root = column();
		int screenColor = dark ? surface : FolafollUi.APRICOT;
		root.setBackgroundColor(screenColor);
		root.setFocusableInTouchMode(true);
		// Light system bars need dark icons; the navigation bar flag exists from API 26.
		int lightStatus = dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		int lightNav = dark || Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? 0 : View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
		root.setSystemUiVisibility(lightStatus | lightNav);
		getWindow().setStatusBarColor(screenColor);
		getWindow().setNavigationBarColor(Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? FolafollUi.ACCENT : screenColor);
		// Pads the root by system bars, display cutout and keyboard so content stays clear of
		// them; API 30 and up read typed insets, older versions the system window insets.
		// Returning the insets unchanged leaves them available to other views.
		root.setOnApplyWindowInsetsListener((view, insets) -> {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				Insets spacing = insets.getInsets(WindowInsets.Type.systemBars()
						| WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
				view.setPadding(spacing.left, spacing.top, spacing.right, spacing.bottom);
			} else {
				view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
						insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
			}
			return insets;
		});
		LinearLayout page = column();
		page.setBackgroundColor(background);
		root.addView(page, new LinearLayout.LayoutParams(-1, -1));
		toolbar = row();
		toolbar.setPadding(dp(17), dp(9), dp(15), dp(7));
		page.addView(toolbar, new LinearLayout.LayoutParams(-1, -2));
		screenScroll = new ScrollView(this);
		screenScroll.setFillViewport(true);
		screenScroll.setClipToPadding(false);
		page.addView(screenScroll, new LinearLayout.LayoutParams(-1, 0, 1));
		LinearLayout content = column();
		content.setPadding(dp(17), dp(9), dp(17), dp(21));
		screenScroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
		page.addView(FolafollUi.bottomNavigation(this, activeTab, this::navigate),
				new LinearLayout.LayoutParams(-1, -2));
		addBrandHeader();
		setContentView(root);
		// Insets are requested again because the view tree was just replaced.
		root.requestApplyInsets();
		// The focusable root takes focus so the search field does not gain focus and raise the
		// keyboard on each rebuild.
		root.requestFocus();
		return content;
	}

	private void addBrandHeader() {
		ImageView mark = new ImageView(this);
		// The icon is looked up by resource name at run time rather than through a generated id.
		mark.setImageResource(getResources().getIdentifier("app_icon", "drawable", getPackageName()));
		mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		toolbar.addView(mark, new LinearLayout.LayoutParams(dp(38), dp(38)));
		TextView product = text("Folafoll", 25, ink, true);
		product.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
		LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(0, -2, 1);
		titleLayout.setMarginStart(dp(9));
		toolbar.addView(product, titleLayout);
		// Both toggles persist the new setting and then rebuild the current screen through
		// updateAppearance.
		addHeaderControl(english ? "বাংলা" : "EN",
				english ? "বাংলায় দেখুন" : "Switch to English",
				() -> {
					AppAppearance.settings(this).edit().putBoolean("english", !english).apply();
					updateAppearance();
				});
		addHeaderControl(dark ? "☀" : "☾", tr(dark ? "লাইট মোড চালু করুন" : "ডার্ক মোড চালু করুন"), () -> {
			AppAppearance.settings(this).edit().putBoolean("dark", !dark).apply();
			updateAppearance();
		});
		addHeaderControl("≡", tr("সেটিংস"), this::showAppMenu);
	}

	/**
	 * Adds a fixed-size toolbar button; the description is set as given, so callers translate it
	 * themselves.
	 */
	private void addHeaderControl(String symbol, String description, Runnable action) {
		Button button = button(symbol, false);
		button.setTextSize(15);
		button.setPadding(0, 0, 0, 0);
		button.setContentDescription(description);
		button.setOnClickListener(ignored -> action.run());
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(dp(46), dp(48));
		layout.setMarginStart(dp(4));
		toolbar.addView(button, layout);
	}

	/**
	 * Derives every theme colour from one light-mode value through AppAppearance.color, so all
	 * colours switch together with the dark flag.
	 */
	private void readAppearance() {
		dark = AppAppearance.dark(this);
		english = AppAppearance.english(this);
		accent = AppAppearance.color(dark, FolafollUi.ACCENT);
		ink = AppAppearance.color(dark, FolafollUi.INK);
		muted = AppAppearance.color(dark, FolafollUi.MUTED);
		background = AppAppearance.color(dark, FolafollUi.BACKGROUND);
		soft = AppAppearance.color(dark, FolafollUi.SOFT);
		border = AppAppearance.color(dark, FolafollUi.BORDER);
		surface = AppAppearance.color(dark, FolafollUi.WHITE);
	}

	/**
	 * The scroll offset is read before rebuilding because setupScreen replaces screenScroll. A
	 * detail page is rebuilt and its offset restored after layout by posting; otherwise the offset
	 * goes to catalogScroll, which showCatalog restores.
	 */
	private void updateAppearance() {
		int scroll = screenScroll.getScrollY();
		readAppearance();
		for (Release release : releases) {
			if (!release.id.equals(activeId)) continue;
			showDetail(release);
			screenScroll.post(() -> screenScroll.scrollTo(0, scroll));
			return;
		}
		catalogScroll = scroll;
		showCatalog();
	}

	/**
	 * Interface text is written in Bengali and translated by lookup when the English setting is
	 * on.
	 */
	private String tr(String value) {
		return AppAppearance.text(english, value);
	}

	/**
	 * Uses the release's English title only in English mode and only when the catalog provides
	 * one.
	 */
	private String titleFor(Release release) {
		return english && !release.english.isEmpty() ? release.english : release.title;
	}

	/**
	 * Menu positions shift when the connection entry is hidden: with a fixed connection, position
	 * 1 is the privacy entry, which the else branches reach. Without a valid privacy URL an in-app
	 * notice is shown instead.
	 */
	private void showAppMenu() {
		List<String> options = new ArrayList<>();
		options.add(tr("লগইন ও নোটিফিকেশন"));
		if (!fixedConnection) options.add(tr("লাইভ ফলাফল সংযোগ"));
		options.add(tr("উৎস ও গোপনীয়তা"));
		new AlertDialog.Builder(this, AppAppearance.dialogTheme(this))
				.setTitle(tr("সেটিংস"))
				.setItems(options.toArray(new String[0]), (dialog, which) -> {
					if (which == 0) navigate("alerts");
					else if (!fixedConnection && which == 1) showConnection();
					else if (SourceActivity.validUrl(privacyUrl)) {
						openSource(privacyUrl);
					} else {
						new AlertDialog.Builder(this, AppAppearance.dialogTheme(this))
								.setTitle(tr("উৎস ও গোপনীয়তা"))
								.setMessage("Folafoll একটি স্বাধীন ক্যাটালগ। এটি কোনো সরকারি প্রতিষ্ঠানের প্রতিনিধিত্ব করে না। ফলাফলের বিস্তারিত থেকে সংশ্লিষ্ট কর্তৃপক্ষের প্রকাশনা দেখা যায়। অতিথি হিসেবে ফলাফল খুঁজতে অ্যাকাউন্ট লাগে না। নোটিফিকেশনের জন্য যাচাইকৃত ইমেইল ও অনুসরণ করা চাকরির ধরন ব্যবহৃত হয়।")
								.setPositiveButton(tr("বন্ধ করুন"), null)
								.show();
					}
				})
				.setNegativeButton(tr("বন্ধ করুন"), null)
				.show();
	}

	/**
	 * Rebuilds the catalog screen from the state fields. The saved view shows only a heading and
	 * the result list; search, chips, status and today panel are still built but not added.
	 * renderResults runs before the text watcher is attached, so setting the restored query does
	 * not trigger a second render or reset the restored page.
	 */
	private void showCatalog() {
		activeId = "";
		boolean savedOnly = filter.equals("category") && selectedCategory.equals("saved");
		LinearLayout layout = setupScreen(savedOnly ? "saved" : "home");
		if (savedOnly) layout.addView(text("সংরক্ষিত ফলাফল", 29, ink, true));

		LinearLayout searchRow = row();
		searchRow.setBackground(rounded(surface, 19, border));
		searchRow.setPadding(dp(8), dp(6), dp(6), dp(6));
		EditText search = new EditText(this);
		search.setSingleLine(true);
		search.setTextSize(16);
		search.setTextColor(ink);
		search.setHintTextColor(muted);
		search.setHint(tr("যেমন এসএসসি, HSC, BCS"));
		search.setContentDescription(tr("পরীক্ষার নাম লিখুন"));
		search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		search.setPadding(dp(12), 0, dp(12), 0);
		search.setBackgroundColor(Color.TRANSPARENT);
		search.setText(query);
		searchRow.addView(search, new LinearLayout.LayoutParams(0, dp(50), 1));
		ImageButton searchButton = new ImageButton(this);
		searchButton.setContentDescription(tr("ফলাফল খুঁজুন"));
		searchButton.setImageDrawable(FolafollUi.icon(this, "search", FolafollUi.INK));
		searchButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		searchButton.setPadding(dp(13), dp(13), dp(13), dp(13));
		searchButton.setBackground(FolafollUi.primary(this, 12));
		// The list already follows every keystroke; this button only hides the keyboard and
		// returns to the first page.
		searchButton.setOnClickListener(view -> {
			hideKeyboard(search);
			search.clearFocus();
			page = 0;
			renderResults();
		});
		searchRow.addView(searchButton, new LinearLayout.LayoutParams(dp(50), dp(50)));
		if (!savedOnly) add(layout, searchRow, 0, -2);

		LinearLayout chips = row();
		filterButtons.clear();
		for (int index = 0; index < VIEWS.length; index++) {
			String value = VIEWS[index];
			Button chip = button(VIEW_LABELS[index], false);
			chip.setTextSize(13);
			chip.setPadding(dp(4), dp(5), dp(4), dp(5));
			// The category chip opens a chooser instead of filtering; the others toggle, so
			// tapping the active chip returns to all.
			chip.setOnClickListener(view -> {
				if (value.equals("category")) {
					showCategories(search);
					return;
				}
				filter = value.equals(filter) ? "all" : value;
				page = 0;
				updateChips();
				renderResults();
			});
			LinearLayout.LayoutParams chipLayout = new LinearLayout.LayoutParams(0, dp(54), 1);
			if (index < VIEWS.length - 1) chipLayout.setMarginEnd(dp(6));
			chips.addView(chip, chipLayout);
			filterButtons.add(chip);
		}
		if (!savedOnly) add(layout, chips, 10, -2);

		connectionLabel = text(connectionStatus, 12, muted, false);
		if (!savedOnly) add(layout, connectionLabel, 8, -2);
		todayPanel = column();
		if (!savedOnly) add(layout, todayPanel, 9, -2);
		resultList = column();
		add(layout, resultList, savedOnly ? 10 : 6, -2);
		updateChips();
		renderResults();

		// Each change in the search field goes back to the first page and redraws the list.
		search.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence value, int start,
			                                        int count, int after) {
			}
			@Override public void onTextChanged(CharSequence value, int start,
			                                     int before, int count) {
				query = value.toString();
				page = 0;
				renderResults();
			}
			@Override public void afterTextChanged(Editable value) {}
		});
		search.setOnEditorActionListener((view, action, event) -> {
			if (action != EditorInfo.IME_ACTION_SEARCH) return false;
			hideKeyboard(search);
			search.clearFocus();
			return true;
		});
		// Copied to a local so the posted scroll uses the value at build time; the scroll is
		// skipped if a detail page opened before layout finished.
		int scroll = catalogScroll;
		if (scroll > 0) {
			screenScroll.post(() -> {
				if (activeId.isEmpty()) screenScroll.scrollTo(0, scroll);
			});
		}
	}

	/**
	 * Marks the chip whose VIEWS entry equals filter; with all or today no chip is highlighted.
	 */
	private void updateChips() {
		for (int index = 0; index < filterButtons.size(); index++) {
			Button chip = filterButtons.get(index);
			boolean active = filter.equals(VIEWS[index]);
			chip.setSelected(active);
			chip.setTextColor(active ? accent : ink);
			chip.setBackground(tappable(active ? soft : surface, 13, active ? FolafollUi.APRICOT : border));
		}
	}

	/**
	 * Choices are the fixed categories followed by one entry per job type with a job: prefix;
	 * values and labels grow in step so a tapped index maps back to its value. indexOf returns -1
	 * when the current category is not listed, which leaves nothing preselected. Picking saved
	 * also clears the search.
	 */
	private void showCategories(EditText search) {
		hideKeyboard(search);
		List<String> values = new ArrayList<>();
		List<String> labels = new ArrayList<>();
		Collections.addAll(values, CATEGORIES);
		for (String label : CATEGORY_LABELS) labels.add(tr(label));
		for (int index = 0; index < JobTypes.CODES.length; index++) {
			values.add("job:" + JobTypes.CODES[index]);
			labels.add(tr(JobTypes.LABELS[index]));
		}
		new AlertDialog.Builder(this, AppAppearance.dialogTheme(this))
				.setTitle(tr("ক্যাটাগরি বেছে নিন"))
				.setSingleChoiceItems(labels.toArray(new String[0]), values.indexOf(selectedCategory), (dialog, which) -> {
					selectedCategory = values.get(which);
					filter = "category";
					if (selectedCategory.equals("saved")) query = "";
					catalogScroll = 0;
					page = 0;
					dialog.dismiss();
					showCatalog();
				})
				.setNegativeButton(tr("বন্ধ করুন"), null)
				.show();
	}

	/**
	 * job:X matches releases whose jobType is X, so job:abc compares abc with the release field;
	 * any other value must equal the release category exactly.
	 */
	private boolean matchesCategory(Release release) {
		if (selectedCategory.equals("all")) return true;
		if (selectedCategory.equals("saved")) return isSaved(release);
		if (selectedCategory.startsWith("job:")) return selectedCategory.substring(4).equals(release.jobType);
		return selectedCategory.equals(release.category);
	}

	/**
	 * Today's date in the Asia/Dhaka zone as yyyy-MM-dd, so it compares as a string against
	 * catalog dates regardless of the device time zone. A new formatter is made on each call.
	 */
	private static String todayInDhaka() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("Asia/Dhaka"));
		return format.format(new Date());
	}

	/**
	 * Redraws the list from releases using filter, selectedCategory and query, then pages it. A
	 * today filter with no releases published today falls back to all. The upcoming view sorts a
	 * copy by upcomingOrder, leaving the shared list in newest-first order.
	 */
	private void renderResults() {
		resultList.removeAllViews();
		boolean noQuery = query.trim().isEmpty();
		String today = todayInDhaka();
		int todayCount = 0;
		for (Release release : releases) if (release.publishedToday(today)) todayCount++;
		if (filter.equals("today") && todayCount == 0) filter = "all";
		renderTodayPanel(todayCount);
		String title = filter.equals("upcoming") ? "আসন্ন ফলাফল"
				: filter.equals("category") ? categoryName(selectedCategory)
				: filter.equals("published") ? "প্রকাশিত ফলাফল"
				: filter.equals("today") ? "আজ প্রকাশিত ফলাফল" : "সব ফলাফল";
		title = tr(title);
		if (!noQuery) title += " · " + tr("অনুসন্ধান");
		// The today view and the saved view carry their own headings, so no list title is added
		// for them.
		if (!filter.equals("today") && !(filter.equals("category") && selectedCategory.equals("saved"))) {
			resultList.addView(text(title, 22, ink, true));
		}

		List<Release> source = releases;
		if (filter.equals("upcoming")) {
			source = new ArrayList<>(releases);
			Collections.sort(source, (first, second) -> first.upcomingOrder().compareTo(second.upcomingOrder()));
		}
		List<Release> matches = new ArrayList<>();
		for (Release release : source) {
			boolean upcoming = release.upcoming(today);
			// A release is skipped if it fails the active filter or the search; published needs a
			// date that is not in the future, and the query test applies under every filter.
			if ((filter.equals("upcoming") && !upcoming) ||
					(filter.equals("published") && (upcoming || release.published.isEmpty())) ||
					(filter.equals("today") && !release.publishedToday(today)) ||
					(filter.equals("category") && !matchesCategory(release)) || !release.matches(query)) continue;
			matches.add(release);
		}
		int total = matches.size();
		// Ceiling division with at least one page: 23 matches give (23 + 9) / 10 = 3 pages, so
		// page is capped at 2, which shows matches 20 to 22. An empty list still gives one page,
		// so page becomes 0.
		int pages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
		page = Math.min(page, pages - 1);
		if (total > 0) add(resultList, text(number(total) + " " + tr("ফলাফল ও পোর্টাল"), 12, muted, false), 3, -2);
		for (int index = page * PAGE_SIZE; index < Math.min(total, (page + 1) * PAGE_SIZE); index++) {
			Release release = matches.get(index);
			boolean upcoming = release.upcoming(today);
			boolean publishedToday = release.publishedToday(today);
			LinearLayout card = column();
			card.setPadding(dp(15), dp(13), dp(15), dp(13));
			card.setBackground(tappable(publishedToday ? soft : surface, 18,
					publishedToday ? FolafollUi.ORANGE : border));
			if (publishedToday) card.setForeground(FolafollUi.freshOutline(card));
			card.setFocusable(true);
			// Remembers the list position so returning from the detail page restores it.
			card.setOnClickListener(view -> {
				catalogScroll = screenScroll.getScrollY();
				hideKeyboard(view);
				showDetail(release);
			});
			String kind = publishedToday ? tr("আজ প্রকাশিত")
					: release.method.equals("lookup") ? tr("রোল অনুসন্ধান") : tr(categoryName(release.category));
			card.addView(text(kind + "  ·  " + tr(release.stage), 13, accent, true));
			add(card, text(titleFor(release), 18, ink, true), 4, -2);
			String meta = tr(upcoming ? "ফল অপ্রকাশিত" : release.authority);
			// Upcoming cards show the expected date when known; all others show the publication
			// date.
			String date = upcoming && !release.expectedOn.isEmpty() ? release.expectedOn : release.published;
			if (!date.isEmpty()) meta += "  ·  " + displayDate(date);
			add(card, text(meta, 13, muted, false), 3, -2);
			add(resultList, card, 8, -2);
		}
		if (pages > 1) renderPagination(pages);
		if (total == 0) {
			// The message distinguishes a failed catalog, an empty saved list, no upcoming entries
			// and a search with no hits; when the catalog itself failed, a button opens an
			// official board result site instead.
			String empty = !catalogAvailable ? "ক্যাটালগ খোলা যায়নি।"
					: filter.equals("category") && selectedCategory.equals("saved") && noQuery
						? "এখনো কোনো ফলাফল সংরক্ষণ করেননি।"
					: filter.equals("upcoming") && noQuery ? "এখন কোনো আসন্ন ফলাফল তালিকাভুক্ত নেই।"
						: "কোনো ফলাফল মেলেনি। অন্য নামে খুঁজে দেখুন।";
			add(resultList, text(empty, 16, muted, false), 10, -2);
			if (!catalogAvailable) {
				Button board = button("শিক্ষা বোর্ডের ফলাফল খুলুন", true);
				board.setOnClickListener(ignored -> openSource("https://www.educationboardresults.gov.bd/v2/home"));
				add(resultList, board, 10, -2);
			}
		}
	}

	/**
	 * Hidden when nothing was published today. Its button switches between the today filter and
	 * all, clearing the search so the toggled view is not narrowed by an old query.
	 */
	private void renderTodayPanel(int todayCount) {
		todayPanel.removeAllViews();
		todayPanel.setVisibility(todayCount == 0 ? View.GONE : View.VISIBLE);
		if (todayCount == 0) return;
		LinearLayout panel = row();
		panel.setBackground(rounded(soft, 16, FolafollUi.ORANGE));
		panel.setPadding(dp(12), dp(9), dp(8), dp(9));
		LinearLayout copy = column();
		copy.addView(text("আজ প্রকাশিত", 19, ink, true));
		copy.addView(text(english ? todayCount + (todayCount == 1 ? " new result" : " new results")
				: bengaliDigits(Integer.toString(todayCount)) + "টি নতুন ফলাফল", 12, muted, false));
		panel.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
		Button open = button(filter.equals("today") ? "সব ফলাফলে ফিরুন" : "আজকের ফলাফল দেখুন", true);
		open.setTextSize(12);
		open.setOnClickListener(ignored -> {
			filter = filter.equals("today") ? "all" : "today";
			page = 0;
			query = "";
			catalogScroll = 0;
			showCatalog();
		});
		panel.addView(open, new LinearLayout.LayoutParams(-2, -2));
		todayPanel.addView(panel, new LinearLayout.LayoutParams(-1, -2));
	}

	/**
	 * Buttons at either end are disabled and dimmed; page numbers use Bengali digits unless
	 * English mode is on.
	 */
	private void renderPagination(int pages) {
		LinearLayout controls = row();
		Button previous = button("আগের পৃষ্ঠা", false);
		Button next = button("পরের পৃষ্ঠা", false);
		previous.setEnabled(page > 0);
		next.setEnabled(page + 1 < pages);
		previous.setAlpha(previous.isEnabled() ? 1 : .55f);
		next.setAlpha(next.isEnabled() ? 1 : .55f);
		previous.setOnClickListener(ignored -> turnPage(-1));
		next.setOnClickListener(ignored -> turnPage(1));
		controls.addView(previous, new LinearLayout.LayoutParams(-2, -2));
		TextView indicator = text((english
						? (page + 1) + " / " + pages
						: number(page + 1) + " / " + number(pages)),
				13, muted, true);
		indicator.setGravity(Gravity.CENTER);
		controls.addView(indicator, new LinearLayout.LayoutParams(0, -2, 1));
		controls.addView(next, new LinearLayout.LayoutParams(-2, -2));
		add(resultList, controls, 12, -2);
	}

	/**
	 * Moves one page; renderResults clamps the index, and the scroll then jumps back to the top of
	 * the list.
	 */
	private void turnPage(int direction) {
		page += direction;
		renderResults();
		screenScroll.smoothScrollTo(0, resultList.getTop());
	}

	/**
	 * Formats a count in the digits of the current language.
	 */
	private String number(int value) {
		String standard = Integer.toString(value);
		return english ? standard : bengaliDigits(standard);
	}

	/**
	 * Builds the detail page and sets activeId, which back handling and state saving read. The
	 * bottom tab stays on saved when the detail was opened from the saved view.
	 */
	private void showDetail(Release release) {
		activeId = release.id;
		LinearLayout layout = setupScreen(filter.equals("category") && selectedCategory.equals("saved")
				? "saved" : "home");
		Button back = button("‹  সব ফলাফলে ফিরুন", false);
		back.setOnClickListener(view -> showCatalog());
		layout.addView(back, new LinearLayout.LayoutParams(-2, dp(47)));
		add(layout, text(categoryName(release.category), 14, accent, true), 19, -2);
		add(layout, text(titleFor(release), 26, ink, true), 4, -2);
		add(layout, text(release.authority, 15, muted, false), 4, -2);

		LinearLayout facts = column();
		facts.setPadding(dp(13), dp(10), dp(13), dp(10));
		facts.setBackground(rounded(soft, 12, 0));
		detail(facts, "সাল বা সেশন", release.cycle);
		detail(facts, "পরীক্ষার ধাপ", release.stage);
		detail(facts, "বোর্ড বা ইউনিট", release.unit);
		// For an upcoming release the expected date is shown, falling back to the published date
		// when no expected date is given.
		if (release.upcoming(todayInDhaka())) {
			detail(facts, "সম্ভাব্য প্রকাশের তারিখ",
					displayDate(release.expectedOn.isEmpty() ? release.published : release.expectedOn));
		} else {
			detail(facts, "প্রকাশের তারিখ", displayDate(release.published));
		}
		detail(facts, "চাকরির ধরন", JobTypes.label(release.jobType));
		add(layout, facts, 14, -2);
		if (release.upcoming(todayInDhaka())) {
			add(layout, text("এই ধাপের ফলাফল এখনো প্রকাশিত হয়নি।", 15, muted, true), 14, -2);
		}
		// A replaced release links to its replacement only when that id is in the current catalog;
		// replaced and upcoming releases never offer the roll check.
		if (!release.replacedBy.isEmpty()) {
			add(layout, text("এই তালিকার জায়গায় নতুন তালিকা প্রকাশিত হয়েছে।", 15, muted, true), 14, -2);
			for (Release replacement : releases) {
				if (!replacement.id.equals(release.replacedBy)) continue;
				Button open = button("বর্তমান তালিকা দেখুন", true);
				open.setOnClickListener(view -> showDetail(replacement));
				add(layout, open, 8, -2);
				break;
			}
		} else if (release.method.equals("lookup") && !release.upcoming(todayInDhaka())) {
			addLookup(layout, release);
		}

		// The official button opens the PDF when there is one, otherwise the main URL; it is drawn
		// as primary except for lookup releases, whose roll check panel carries the primary
		// button.
		String action;
		switch (release.method) {
			case "login":
				action = "অফিসিয়াল পোর্টালে লগইন করুন";
				break;
			case "form":
				action = "অফিসিয়াল ফর্ম খুলুন";
				break;
			default:
				action = release.pdfUrl.isEmpty() ? "অফিসিয়াল তালিকা খুলুন" : "অফিসিয়াল পিডিএফ খুলুন";
				break;
		}
		Button official = button(action, !release.method.equals("lookup"));
		official.setOnClickListener(view -> openSource(release.pdfUrl.isEmpty() ? release.url : release.pdfUrl));
		add(layout, official, 15, -2);
		if (release.requirements.length() > 0) {
			add(layout, text("যা লাগবে", 17, ink, true), 14, -2);
			for (int index = 0; index < release.requirements.length(); index++) {
				add(layout, text("•  " + release.requirements.optString(index), 15, muted, false), 4, -2);
			}
		}
		if (!release.next.isEmpty()) add(layout, text(release.next, 15, muted, false), 10, -2);
		// The notice button is shown only when it points somewhere other than the main URL.
		if (!release.notice.isEmpty() && !release.notice.equals(release.url)) {
			Button notice = button("প্রকাশনা বিজ্ঞপ্তি দেখুন", false);
			notice.setOnClickListener(view -> openSource(release.notice));
			add(layout, notice, 15, -2);
		}
		String label = JobTypes.label(release.jobType);
		// Only releases with a known job type offer a shortcut to alert settings for that type.
		if (!label.isEmpty()) {
			Button jobAlert = button(tr(label) + " · " + tr("নোটিফিকেশন"), false);
			jobAlert.setOnClickListener(view -> startActivity(
					new Intent(this, AlertSettingsActivity.class)
							.putExtra("job_type", release.jobType)));
			add(layout, jobAlert, 10, -2);
		}
		Button save = button(saveLabel(release), false);
		// Toggles the release's flag in the saved preferences, keyed by release id, and updates
		// the label and selected state to match.
		save.setOnClickListener(view -> {
			preferences.edit().putBoolean(release.id, !isSaved(release)).apply();
			save.setText(tr(saveLabel(release)));
			save.setSelected(isSaved(release));
		});
		save.setSelected(isSaved(release));
		add(layout, save, 8, -2);
	}

	/**
	 * Roll input with suggestions, personalized learning and, from API 26, autofill turned off.
	 * Bengali digits are converted to ASCII before validation, so ০০১২৩৪ becomes 001234 and only 1
	 * to 24 digits pass. Input and button are disabled while the request runs, and the result is
	 * applied only if the activity is alive and the panel is still on screen.
	 */
	private void addLookup(LinearLayout target, Release release) {
		LinearLayout panel = column();
		panel.setPadding(dp(13), dp(10), dp(13), dp(12));
		panel.setBackground(rounded(surface, 12, border));
		TextView rollTitle = text("পরীক্ষার রোল নম্বর", 16, ink, true);
		panel.addView(rollTitle);
		EditText rollInput = new EditText(this);
		rollInput.setId(View.generateViewId());
		rollTitle.setLabelFor(rollInput.getId());
		rollInput.setSingleLine(true);
		rollInput.setTextColor(ink);
		rollInput.setHintTextColor(muted);
		rollInput.setHint(tr("যেমন ০০১২৩৪"));
		rollInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		rollInput.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_ACTION_SEARCH);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			rollInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
		}
		add(panel, rollInput, 4, -2);
		Button check = button("রোল মিলিয়ে দেখুন", true);
		add(panel, check, 6, -2);
		TextView status = text("", 15, ink, true);
		status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		status.setVisibility(View.GONE);
		add(panel, status, 8, -2);
		LinearLayout result = column();
		add(panel, result, 0, -2);
		check.setOnClickListener(view -> {
			String roll = latinDigits(rollInput.getText().toString().trim());
			result.removeAllViews();
			status.setVisibility(View.VISIBLE);
			if (!roll.matches("[0-9]{1,24}")) {
				status.setText(tr("শুধু বাংলা বা ইংরেজি অঙ্কে রোল লিখুন।"));
				return;
			}
			BackendApi current = api;
			if (current == null) {
				status.setText(tr("লাইভ সংযোগ পাওয়া যায়নি। অফিসিয়াল পিডিএফ খুলে দেখুন।"));
				return;
			}
			hideKeyboard(rollInput);
			check.setEnabled(false);
			rollInput.setEnabled(false);
			status.setText(tr("রোল যাচাই হচ্ছে…"));
			network.execute(() -> {
				// Any failure leaves found null, which renderLookup shows as unavailable.
				JSONObject found = null;
				try {
					found = current.lookup(release.id, roll);
				} catch (Exception ignored) {
				}
				JSONObject looked = found;
				runOnUiThread(() -> {
					// The user may have left the detail page while the lookup ran.
					if (isDestroyed() || !panel.isAttachedToWindow()) return;
					check.setEnabled(true);
					rollInput.setEnabled(true);
					renderLookup(looked, status, result);
				});
			});
		});
		rollInput.setOnEditorActionListener((view, action, event) -> {
			if (action != EditorInfo.IME_ACTION_SEARCH) return false;
			// The search key triggers the check only when no request is in flight.
			if (check.isEnabled()) check.performClick();
			return true;
		});
		add(target, panel, 15, -2);
	}

	/**
	 * Maps the backend status to a message; a missing response or unknown status falls to the
	 * default. On a match, each positive page number becomes a button opening the PDF with a
	 * page=N fragment, so page 7 gives #page=7; optInt yields 0 for non-numbers, so they are
	 * skipped.
	 */
	private void renderLookup(JSONObject result, TextView status, LinearLayout result_layout) {
		String state = result == null ? "unavailable" : value(result, "status");
		switch (state) {
			case "match": {
				JSONArray pages = result.optJSONArray("pages");
				String pdf = value(result, "pdf_url");
				status.setText(tr("প্রকাশিত তালিকায় রোলটি পাওয়া গেছে।"));
				if (pages != null && !pdf.isEmpty()) {
					for (int index = 0; index < pages.length(); index++) {
						int pageNumber = pages.optInt(index);
						if (pageNumber <= 0) continue;
						Button page = button("পিডিএফের পৃষ্ঠা " + bengaliDigits(String.valueOf(pageNumber)) + " দেখুন", false);
						page.setOnClickListener(view -> openSource(
								Uri.parse(pdf).buildUpon().fragment("page=" + pageNumber).build().toString()));
						add(result_layout, page, 6, -2);
					}
				}
				break;
			}
			case "miss":
				status.setText(tr("এই তালিকায় রোলটি পাওয়া যায়নি। সাল ও ধাপ মিলিয়ে দেখুন।"));
				break;
			case "limited":
				status.setText(tr("অনেকবার চেষ্টা হয়েছে। কিছুক্ষণ পর আবার চেষ্টা করুন।"));
				break;
			case "unpublished":
				status.setText(tr("এই ধাপের ফলাফল এখনো প্রকাশিত হয়নি।"));
				break;
			case "invalid":
				status.setText(tr("রোল নম্বরটি আবার যাচাই করুন।"));
				break;
			case "unindexed":
				status.setText(tr("এই পিডিএফ থেকে রোল যাচাই চালু নেই। অফিসিয়াল তালিকা দেখুন।"));
				break;
			default:
				status.setText(tr("এখন রোল যাচাই করা যাচ্ছে না। অফিসিয়াল তালিকা দেখুন।"));
				break;
		}
	}

	private boolean isSaved(Release release) {
		return preferences.getBoolean(release.id, false);
	}

	private String saveLabel(Release release) {
		return isSaved(release) ? "সংরক্ষণ সরান" : "ফলাফল সংরক্ষণ করুন";
	}

	/**
	 * Every external link passes SourceActivity.validUrl first; a rejected one shows a toast
	 * instead.
	 */
	private void openSource(String value) {
		if (!SourceActivity.validUrl(value)) {
			Toast.makeText(this, tr("অফিসিয়াল লিংক পাওয়া যায়নি।"), Toast.LENGTH_LONG).show();
			return;
		}
		SourceActivity.open(this, value);
	}

	/**
	 * The manager may be null, so the call is guarded.
	 */
	private void hideKeyboard(View focused) {
		InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (manager != null) manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
	}

	/**
	 * job: values resolve through JobTypes; unknown categories get a generic label.
	 */
	private String categoryName(String category) {
		if (category.startsWith("job:")) return JobTypes.label(category.substring(4));
		for (int index = 0; index < CATEGORIES.length; index++) {
			if (CATEGORIES[index].equals(category)) return CATEGORY_LABELS[index];
		}
		return "ফলাফল";
	}

	/**
	 * Skips facts with empty values, so missing fields leave no blank rows.
	 */
	private void detail(LinearLayout parent, String label, String value) {
		if (!value.isEmpty()) add(parent, text(tr(label) + "  ·  " + tr(value), 14, ink, false), 4, -2);
	}

	/**
	 * Full-width layout; a non-negative height is in dp, while negative values pass through as the
	 * layout constants, so -2 means wrap content.
	 */
	private void add(LinearLayout parent, View view, int topDp, int heightDp) {
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, heightDp >= 0 ? dp(heightDp) : heightDp);
		layout.topMargin = dp(topDp);
		parent.addView(view, layout);
	}

	private LinearLayout column() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		return layout;
	}

	private LinearLayout row() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		return layout;
	}

	private TextView text(String value, int sizeSp, int color, boolean bold) {
		TextView view = new TextView(this);
		view.setText(tr(value));
		view.setTextSize(sizeSp);
		view.setTextColor(color);
		if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		return view;
	}

	/**
	 * Primary buttons use a fixed dark text on the shared primary background; others use the
	 * accent on a bordered ripple. Removing the state list animator drops the pressed elevation
	 * shadow.
	 */
	private Button button(String value, boolean primary) {
		Button button = new Button(this);
		button.setText(tr(value));
		button.setAllCaps(false);
		button.setTextSize(15);
		button.setTextColor(primary ? FolafollUi.INK : accent);
		button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		button.setPadding(dp(12), dp(7), dp(12), dp(7));
		button.setMinHeight(dp(48));
		button.setMinimumWidth(0);
		button.setStateListAnimator(null);
		button.setBackground(primary
				? FolafollUi.primary(this, 12)
				: tappable(surface, 12, border));
		return button;
	}

	private GradientDrawable rounded(int fill, int radiusDp, int strokeColor) {
		return FolafollUi.rounded(this, fill, radiusDp, strokeColor);
	}

	private RippleDrawable tappable(int fill, int radiusDp, int strokeColor) {
		return FolafollUi.touch(this, fill, radiusDp, strokeColor);
	}

	/**
	 * Converts dp to pixels at the display density, rounding to the nearest pixel.
	 */
	private int dp(float value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	/**
	 * Builds the comparable form used for both search text and queries: NFC, lowercase, ASCII
	 * digits, joiners removed, and every run of characters that are not letters, numbers or marks
	 * turned into one space. For example "HSC/১২!" becomes "hsc 12".
	 */
	static String normalize(String value) {
		return latinDigits(Normalizer.normalize(value, Normalizer.Form.NFC).toLowerCase(Locale.ROOT))
				.replace("\u200c", "")
				.replace("\u200d", "")
				.replaceAll("[^\\p{L}\\p{N}\\p{M}]+", " ")
				.trim();
	}

	/**
	 * Inverse of bengaliDigits for the ten Bengali digits; other characters pass through
	 * unchanged.
	 */
	static String latinDigits(String value) {
		return value
				.replace('০', '0').replace('১', '1').replace('২', '2')
				.replace('৩', '3').replace('৪', '4').replace('৫', '5')
				.replace('৬', '6').replace('৭', '7').replace('৮', '8')
				.replace('৯', '9');
	}

	/**
	 * Accepts only yyyy-MM-dd and returns empty for anything else or for a month outside 1 to 12.
	 * The day is parsed as a number, so a day part 07 prints as 7, followed by the month name and
	 * the year; Bengali mode then converts the digits.
	 */
	private String displayDate(String iso) {
		if (!iso.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return "";
		String[] months = english
				? new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun",
				"Jul", "Aug", "Sep", "Oct", "Nov", "Dec"}
				: new String[] {
				"জানুয়ারি", "ফেব্রুয়ারি", "মার্চ", "এপ্রিল", "মে", "জুন",
				"জুলাই", "আগস্ট", "সেপ্টেম্বর", "অক্টোবর", "নভেম্বর", "ডিসেম্বর"};
		int month = Integer.parseInt(iso.substring(5, 7));
		if (month < 1 || month > 12) return "";
		String date = Integer.parseInt(iso.substring(8)) + " "
				+ months[month - 1] + " " + iso.substring(0, 4);
		return english ? date : bengaliDigits(date);
	}

	// Maps ASCII digits onto the Bengali digit block starting at U+09E6.
	private static String bengaliDigits(String value) {
		// For example '5' becomes (char) (0x09e6 + 5); non-digits are copied unchanged.
		StringBuilder output = new StringBuilder();
		for (char character : value.toCharArray()) {
			output.append(character >= '0' && character <= '9'
					? (char) (character + 0x09e6 - '0') : character);
		}
		return output.toString();
	}

	/**
	 * isNull is true for both a missing key and JSON null, so both read as empty rather than as
	 * the text null.
	 */
	private static String value(JSONObject source, String key) {
		return source.isNull(key) ? "" : source.optString(key);
	}

	/**
	 * Immutable view of one catalog entry; missing text fields become empty strings, and the date
	 * fields are compared as yyyy-MM-dd strings.
	 */
	private static final class Release {
		final String id;
		final boolean demo;
		final String title;
		final String english;
		final String authority;
		final String category;
		final String cycle;
		final String unit;
		final String stage;
		final String published;
		final String method;
		final String status;
		final String url;
		final String next;
		final String notice;
		final String pdfUrl;
		final String replacedBy;
		final String jobType;
		final String expectedOn;
		final JSONArray requirements;
		final String searchable;

		Release(JSONObject source) {
			id = MainActivity.value(source, "id");
			demo = source.optBoolean("demo");
			title = MainActivity.value(source, "title");
			english = MainActivity.value(source, "english");
			authority = MainActivity.value(source, "authority");
			category = MainActivity.value(source, "category");
			cycle = MainActivity.value(source, "cycle");
			unit = MainActivity.value(source, "unit");
			stage = MainActivity.value(source, "stage");
			published = MainActivity.value(source, "published");
			method = MainActivity.value(source, "method");
			status = MainActivity.value(source, "status");
			url = MainActivity.value(source, "url");
			next = MainActivity.value(source, "next");
			notice = MainActivity.value(source, "notice");
			pdfUrl = MainActivity.value(source, "pdf_url");
			replacedBy = MainActivity.value(source, "replaced_by");
			jobType = MainActivity.value(source, "job_type");
			expectedOn = MainActivity.value(source, "expected_on");
			// optJSONArray returns null when the key is absent or not an array, so requirements is
			// never null.
			requirements = source.optJSONArray("requirements") == null
					? new JSONArray() : source.optJSONArray("requirements");
			// Search text combines titles, issuer, cycle, unit, stage, job type label and aliases,
			// normalized once here so each query only has to normalize itself.
			searchable = MainActivity.normalize(title
					+ " " + source.optString("english") + " " + authority + " " + cycle
					+ " " + unit + " " + stage + " " + JobTypes.label(jobType)
					+ " " + source.optString("aliases"));
		}

		/**
		 * Sort key for the upcoming view: expected date, then published date, and a far-future
		 * value when neither exists, so undated entries sort last.
		 */
		String upcomingOrder() {
			if (!expectedOn.isEmpty()) return expectedOn;
			return published.isEmpty() ? "9999-12-31" : published;
		}

		/**
		 * Upcoming if marked unpublished, if only an expected date is known, or if the publication
		 * date is after today; string comparison works because both sides are yyyy-MM-dd. An empty
		 * published compares before any date, so on its own it does not make a release upcoming.
		 */
		boolean upcoming(String today) {
			return status.equals("unpublished")
					|| (published.isEmpty() && !expectedOn.isEmpty())
					|| published.compareTo(today) > 0;
		}

		/**
		 * Excludes demo entries, entries with any status and replaced entries, so only live,
		 * current releases count toward the today panel and card highlighting.
		 */
		boolean publishedToday(String today) {
			return !demo && published.equals(today) && status.isEmpty() && replacedBy.isEmpty();
		}

		/**
		 * Every space-separated query term must appear somewhere in searchable, so ssc board
		 * requires both ssc and board. An empty query normalizes to an empty string whose single
		 * empty term is contained in any text, so it matches everything.
		 */
		boolean matches(String query) {
			String normalizedQuery = MainActivity.normalize(query);
			for (String term : normalizedQuery.split(" ")) {
				if (!searchable.contains(term)) return false;
			}
			return true;
		}
	}
}
