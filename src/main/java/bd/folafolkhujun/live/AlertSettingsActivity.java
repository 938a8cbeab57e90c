/*
 * Builds the whole screen in code and walks the user through three steps held in body: e-mail
 * entry, code entry and the signed-in view, each replacing the last through clearStep. Every
 * backend call goes through background, which queues the work on the single network thread and
 * disables the current step's controls. Back on the UI thread it either passes the result to the
 * next step or shows FAILED. Session reads, refreshes and saves here run under AlertAccount.LOCK,
 * the lock also held around AlertJob.deliver, so none of these sections overlap. Without a catalog
 * connection only an explanation is shown and no step is built.
 */
package bd.folafolkhujun.live;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sign-in by e-mail code and the result-notification settings: the job types the account follows,
 * notifications on this phone, sign-out and account deletion. Network work runs on one background
 * thread and its result is applied only while the activity is alive.
 */
public final class AlertSettingsActivity extends Activity {
    /**
     * Request code for the notification permission prompt; onRequestPermissionsResult reacts only
     * to this value.
     */
    private static final int NOTIFICATION_PERMISSION = 33;
    /**
     * FAILED is the status background shows after any exception; SIGN_IN_AGAIN is passed as the
     * signed-out message wherever a stored or fresh session may turn out unusable.
     */
    private static final String FAILED = "নোটিফিকেশনের অবস্থা পাওয়া যাচ্ছে না।";
    private static final String SIGN_IN_AGAIN = "নোটিফিকেশনের জন্য আবার লগইন করুন।";
    private static final String CANNOT_NOTIFY = "এই ফোনে নোটিফিকেশন চালু হয়নি। আবার চেষ্টা করুন।";

    /**
     * Work runs on the network thread and may throw; Done receives its value on the UI thread, and
     * only if run returned normally.
     */
    private interface Work<T> { T run() throws Exception; }

    private interface Done<T> { void apply(T value); }

    /**
     * A single thread, so requests run one at a time in the order they were queued.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /** The controls of the current step, disabled while a request runs. */
    private final List<View> controls = new ArrayList<>();
    /**
     * Null when AlertAccount.connection finds no live catalog connection; then no step is ever
     * built.
     */
    private BackendApi api;
    private LinearLayout body;
    private TextView status;
    /**
     * The address the last code was sent to. It is set only after requestCode succeeds, and is
     * used to prefill the e-mail field and for resend and verify.
     */
    private String email = "";
    /**
     * Language and colours are read once in onCreate; every view built later uses these values.
     */
    private boolean english;
    private int accent;
    private int ink;
    private int muted;
    private int soft;
    private int border;
    private int surface;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        boolean dark = AppAppearance.dark(this);
        english = AppAppearance.english(this);
        accent = AppAppearance.color(dark, FolafollUi.ACCENT);
        ink = AppAppearance.color(dark, FolafollUi.INK);
        muted = AppAppearance.color(dark, FolafollUi.MUTED);
        soft = AppAppearance.color(dark, FolafollUi.SOFT);
        border = AppAppearance.color(dark, FolafollUi.BORDER);
        surface = AppAppearance.color(dark, FolafollUi.WHITE);
        int background = AppAppearance.color(dark, FolafollUi.BACKGROUND);

        LinearLayout root = column();
        root.setBackgroundColor(background);
        getWindow().setStatusBarColor(background);
        getWindow().setNavigationBarColor(background);
        // Pads the root by the system bars and display cutout and, from Android 11, by the
        // keyboard, so the fields and bottom navigation stay visible; the insets are returned
        // unconsumed.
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
        LinearLayout top = row();
        top.setPadding(dp(8), dp(6), dp(8), dp(6));
        top.setBackgroundColor(soft);
        Button back = button("‹ ফিরুন", false);
        back.setOnClickListener(view -> finish());
        // -2 and -1 are WRAP_CONTENT and MATCH_PARENT; the title takes the remaining width through
        // weight 1.
        top.addView(back, new LinearLayout.LayoutParams(-2, -2));
        TextView title = text("লগইন ও নোটিফিকেশন", 18, ink, true);
        title.setPadding(dp(10), 0, 0, 0);
        top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(top, new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = column();
        content.setPadding(dp(17), dp(12), dp(17), dp(21));
        // status sits above body and stays hidden while empty; the polite live region lets screen
        // readers announce each new message.
        status = text("", 15, accent, true);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setVisibility(View.GONE);
        add(content, status, 0);
        body = column();
        add(content, body, 4);
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 lets the scroll view fill the space between the top bar and the
        // bottom navigation.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Home and saved return to the catalog screen, which opens the matching list.
        root.addView(FolafollUi.bottomNavigation(this, "alerts", destination -> {
            // Tapping the current tab does nothing.
            if ("alerts".equals(destination)) return;
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
            // stacking a new one, and this screen then finishes.
            startActivity(new Intent(this, MainActivity.class)
                    .putExtra(MainActivity.EXTRA_DESTINATION, destination)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        }), new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
        // Asks for insets again now that the listener is attached, so the first padding pass
        // happens.
        root.requestApplyInsets();

        api = AlertAccount.connection(this);
        // Without a connection the screen stays on this message; body stays empty, so no send
        // button exists.
        if (api == null) {
            setStatus("নোটিফিকেশন চালুর আগে ক্যাটালগের লাইভ সংযোগ প্রয়োজন।");
            return;
        }
        // With a stored session for this backend, a null result in showAccount can only mean the
        // session was refused or expired, so the e-mail step asks to sign in again. On a first
        // visit it opens without a message.
        boolean stored = AlertAccount.stored(this, api) != null;
        showAccount(stored ? SIGN_IN_AGAIN : "", "");
    }

    @Override
    protected void onDestroy() {
        // Any callback that still arrives after this is skipped by the isDestroyed check in
        // background.
        network.shutdownNow();
        super.onDestroy();
    }

    /**
     * Loads the session and the followed job types, then shows the signed-in step with its
     * message, or without a usable session the e-mail step with the other.
     */
    private void showAccount(String signedOutMessage, String signedInMessage) {
        // preference(null, null) reads without changing anything; the result array holds the
        // session and then the followed job types.
        background(() -> preference(null, null), result -> {
            if (result == null) {
                showEmailStep(signedOutMessage);
            } else {
                showSignedIn((AlertAccount.Session) result[0], (JSONObject) result[1]);
                setStatus(signedInMessage);
            }
        });
    }

    /**
     * Holding the lock keeps this read or refresh from interleaving with the save and the delivery
     * pass started from this screen.
     */
    private AlertAccount.Session session() throws Exception {
        synchronized (AlertAccount.LOCK) {
            return AlertAccount.validSession(this, api);
        }
    }

    /**
     * The session and the followed job types, after the change when enabled is given. A refused
     * session is refreshed once and the call retried, as AlertJob.deliver does; null means the
     * user must sign in again.
     */
    private Object[] preference(String code, Boolean enabled) throws Exception {
        // Example: a 401 on the first call refreshes once under the lock and retries with the new
        // token. A 401 on the retry, or any other HTTP status, propagates, and background shows
        // FAILED.
        AlertAccount.Session session = session();
        if (session == null) return null;
        JSONObject followed;
        try {
            followed = api.notificationPreference(session.accessToken, code, enabled);
        } catch (BackendApi.HttpFailure failure) {
            // Only 401 triggers the refresh.
            if (failure.status != HttpURLConnection.HTTP_UNAUTHORIZED) throw failure;
            synchronized (AlertAccount.LOCK) {
                session = AlertAccount.refresh(this, api, session);
            }
            // A refused refresh yields null, which the callers turn into the e-mail step.
            if (session == null) return null;
            followed = api.notificationPreference(session.accessToken, code, enabled);
        }
        return new Object[]{session, followed};
    }

    private void showEmailStep(String message) {
        clearStep();
        add(body, text("Gmail দিয়ে লগইন করুন", 22, ink, true), 0);
        add(body, text("ইমেইল দিয়ে নিবন্ধন বা লগইন করুন।", 15, muted, false), 4);
        EditText address = field("Gmail বা ইমেইল ঠিকানা",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Prefills the last address used, so choosing to change the e-mail from the code step
        // keeps it editable.
        address.setText(email);
        add(body, text("একবার ব্যবহারযোগ্য কোড পাঠানো হবে।", 13, muted, false), 6);
        Button send = control(button("ইমেইলে কোড পাঠান", true));
        send.setOnClickListener(view -> {
            String value = address.getText().toString().trim();
            // Checked locally before any request; for example "reader.example.com" stops here with
            // a status message.
            if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                setStatus("সঠিক ইমেইল ঠিকানা লিখুন।");
                return;
            }
            requestCode(value);
        });
        setStatus(message);
    }

    private void requestCode(String address) {
        // The address comes back through the callback, so email changes only after the backend
        // accepted the request; a failure keeps the current step and the old address.
        background(() -> {
            api.requestCode(address);
            return address;
        }, sent -> {
            email = sent;
            // The code step is rebuilt on every send, so a resend also clears a typed code.
            showCodeStep();
        });
    }

    private void showCodeStep() {
        clearStep();
        add(body, text(email + tr(" ঠিকানায় পাঠানো কোড লিখুন।"), 16, ink, true), 0);
        EditText code = field("ইমেইল কোড", InputType.TYPE_CLASS_NUMBER);
        Button verify = control(button("কোড যাচাই করুন", true));
        verify.setOnClickListener(view -> {
            // The tests enter the code in Bengali digits and expect it accepted, so the converted
            // string is what gets checked; "১২৩abc" still fails the [0-9]+ match and no request is
            // sent.
            String token = MainActivity.latinDigits(code.getText().toString().trim());
            if (!token.matches("[0-9]+")) {
                setStatus("ইমেইলে পাওয়া সংখ্যার কোডটি দিন।");
                return;
            }
            // A wrong code makes verifyCode throw, so only FAILED appears and the code step stays.
            // On success showAccount loads the new session and shows the verified message, or the
            // e-mail step with SIGN_IN_AGAIN if the session is already unusable.
            background(() -> {
                JSONObject response = api.verifyCode(email, token);
                // Saving under the lock keeps it from interleaving with a refresh.
                synchronized (AlertAccount.LOCK) {
                    return AlertAccount.save(this, api, response);
                }
            }, session -> showAccount(SIGN_IN_AGAIN, "ইমেইল যাচাই হয়েছে।"));
        });
        Button resend = control(button("আবার কোড পাঠান", false));
        resend.setOnClickListener(view -> requestCode(email));
        Button change = control(button("ইমেইল বদলান", false));
        change.setOnClickListener(view -> showEmailStep(""));
        // Runs inside done, after background has cleared the status, so this message is the one
        // left on screen.
        setStatus("কোড পাঠানো হয়েছে।");
    }

    private void showSignedIn(AlertAccount.Session session, JSONObject followed) {
        clearStep();
        add(body, text("ইমেইল", 14, muted, false), 0);
        add(body, text(session.email, 18, ink, true), 2);
        add(body, text("যে ধরনের চাকরির ফলাফল চান, সেটি অনুসরণ করুন।", 15, muted, false), 14);
        LinearLayout jobTypes = column();
        add(body, jobTypes, 4);
        showJobTypes(jobTypes, followed);

        // deviceEnabled chooses between the enable button and the check and test buttons;
        // enableOnPhone redraws this step through showAccount, so the buttons swap after enabling.
        if (!AlertAccount.deviceEnabled(this)) {
            Button enable = control(button("এই ফোনে নোটিফিকেশন চালু করুন", true));
            enable.setOnClickListener(view -> {
                // From Android 13 the notification permission must be granted at runtime. On
                // earlier versions, or once it is granted, the tap goes straight to enableOnPhone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(
                        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            NOTIFICATION_PERMISSION);
                } else {
                    enableOnPhone();
                }
            });
        } else {
            Button check = control(button("নতুন ফলাফলের নোটিফিকেশন দেখুন", true));
            // Runs the same delivery pass the scheduled job uses, under the session lock because
            // it may refresh the session.
            check.setOnClickListener(view -> background(() -> {
                synchronized (AlertAccount.LOCK) {
                    return AlertJob.deliver(this);
                }
            }, delivery -> {
                // Checked in order: sign-in needed, then notifications blocked on this phone, then
                // the counts. For example, eligible 2 and posted 0 means everything current was
                // already posted.
                if (delivery.signInRequired) {
                    showEmailStep(SIGN_IN_AGAIN);
                } else if (!AlertJob.canNotify(this)) {
                    setStatus(CANNOT_NOTIFY);
                } else {
                    setStatus(delivery.posted > 0 ? "নতুন ফলাফলের নোটিফিকেশন পাঠানো হয়েছে।"
                            : delivery.eligible > 0 ? "নতুন কিছু নেই। সর্বশেষ নোটিফিকেশন আগেই পাঠানো হয়েছে।"
                            : "অনুসরণ করা চাকরির জন্য নতুন ফলাফলের নোটিফিকেশন নেই।");
                }
            }));
            Button test = control(button("পরীক্ষামূলক নোটিফিকেশন পাঠান", false));
            // Posted synchronously on the UI thread; sendTest reports whether it could post.
            test.setOnClickListener(view -> setStatus(AlertJob.sendTest(this)
                    ? "পরীক্ষামূলক নোটিফিকেশন পাঠানো হয়েছে।"
                    : CANNOT_NOTIFY));
        }
        Button settings = control(button("ফোনের নোটিফিকেশন সেটিংস", false));
        // From Android 8 this opens the app's own notification settings; earlier versions only
        // offer the app details page addressed by a package URI.
        settings.setOnClickListener(view -> startActivity(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null))));

        Button logout = control(button("এই ফোন থেকে লগআউট করুন", false));
        // Plain sign-out needs no confirmation; deletion goes through a dialog, and only its
        // positive button calls signOut(true).
        logout.setOnClickListener(view -> signOut(false));
        Button delete = control(button("অ্যাকাউন্ট মুছুন", false));
        delete.setOnClickListener(view -> new AlertDialog.Builder(this, AppAppearance.dialogTheme(this))
                .setTitle(tr("অ্যাকাউন্ট মুছুন"))
                .setPositiveButton(tr("অ্যাকাউন্ট মুছুন"), (dialog, which) -> signOut(true))
                .setNegativeButton(tr("বাতিল"), null)
                .show());
    }

    /**
     * One switch per job type, showing the backend's answer; a change is sent and the answer
     * redraws the switches. The job type the screen was opened for is outlined.
     */
    private void showJobTypes(LinearLayout list, JSONObject followed) {
        // Called again after every change, so the list shows the backend's answer rather than the
        // switch's own state.
        list.removeAllViews();
        JSONArray codes = followed.optJSONArray("job_types");
        List<String> following = new ArrayList<>();
        // A missing job_types array counts as following nothing.
        for (int index = 0; codes != null && index < codes.length(); index++) {
            following.add(codes.optString(index));
        }
        // LABELS is indexed in step with CODES.
        for (int index = 0; index < JobTypes.CODES.length; index++) {
            String code = JobTypes.CODES[index];
            Switch toggle = new Switch(this);
            controls.add(toggle);
            toggle.setText(tr(JobTypes.LABELS[index]));
            toggle.setTextSize(16);
            toggle.setTextColor(ink);
            toggle.setPadding(dp(13), dp(8), dp(13), dp(8));
            toggle.setBackground(FolafollUi.rounded(this, surface, 12, border));
            // The state is set before the listener is attached, so restoring it sends no request.
            toggle.setChecked(following.contains(code));
            // The job_type intent extra names the type the screen was opened for; for example,
            // extra "bank" outlines that switch.
            if (code.equals(getIntent().getStringExtra("job_type"))) {
                toggle.setForeground(FolafollUi.freshOutline(toggle));
            }
            toggle.setOnCheckedChangeListener((view, enabled) -> background(
                    () -> preference(code, enabled), answer -> {
                // null means the session could not be renewed.
                if (answer == null) showEmailStep(SIGN_IN_AGAIN);
                else showJobTypes(list, (JSONObject) answer[1]);
            }));
            add(list, toggle, 6);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // The grant result is not read. enableOnPhone checks canNotify itself, so a denial ends
        // with CANNOT_NOTIFY.
        if (requestCode == NOTIFICATION_PERMISSION) enableOnPhone();
    }

    /**
     * Stores device_enabled and schedules the periodic job; the result checks then also run on
     * every resume of the catalog screen.
     */
    private void enableOnPhone() {
        // Nothing is stored while notifications cannot be shown.
        if (!AlertJob.canNotify(this)) {
            setStatus(CANNOT_NOTIFY);
            return;
        }
        // commit writes synchronously, so the deviceEnabled check in the redrawn step already sees
        // true.
        AlertAccount.preferences(this).edit().putBoolean("device_enabled", true).commit();
        // A failed schedule still enables the phone but shows a warning in place of the signed-in
        // message.
        showAccount(SIGN_IN_AGAIN, AlertJob.schedule(this) ? ""
                : "ব্যাকগ্রাউন্ড নোটিফিকেশন চালু হয়নি। অ্যাপ খুলে নতুন ফলাফল দেখুন।");
    }

    private void signOut(boolean deleteAccount) {
        background(() -> {
            // session() may refresh first, so the server call uses a valid token; without a
            // session only local data is cleared.
            AlertAccount.Session session = session();
            if (session != null && deleteAccount) api.deleteAccount(session.accessToken);
            else if (session != null) api.logout(session.accessToken);
            // Reached only if the server call returned normally; a thrown failure leaves the
            // stored session in place and shows FAILED.
            AlertAccount.clear(this);
            return true;
        }, done -> showEmailStep(""));
    }

    /**
     * Runs work off the UI thread with the step's controls disabled; a failure shows the shared
     * message and leaves the step as it was.
     */
    private <T> void background(Work<T> work, Done<T> done) {
        // Controls are disabled before queueing, so a second tap cannot queue a duplicate request
        // while one is pending.
        setBusy(true);
        network.execute(() -> {
            T value = null;
            boolean ran = false;
            try {
                value = work.run();
                ran = true;
            } catch (Exception ignored) {
                // Shown as FAILED below.
            }
            // Copied into effectively final locals for the UI lambda.
            T result = value;
            boolean succeeded = ran;
            runOnUiThread(() -> {
                // The activity may be gone by the time the request ends; no view is touched then.
                if (isDestroyed()) return;
                // Re-enables the controls and clears the status before done runs, so any step or
                // message set by done is the one left on screen.
                setBusy(false);
                setStatus(succeeded ? "" : FAILED);
                if (succeeded) done.apply(result);
            });
        });
    }

    private void setBusy(boolean busy) {
        // Only the current step's controls are listed; clearStep empties the list when a step is
        // replaced, and newly built views start enabled.
        for (View control : controls) control.setEnabled(!busy);
        // The tests poll for this message to disappear to know a request finished.
        if (busy) setStatus("অপেক্ষা করুন…");
    }

    private void setStatus(String message) {
        status.setText(tr(message));
        // An empty message hides the line entirely.
        status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void clearStep() {
        body.removeAllViews();
        controls.clear();
    }

    /**
     * Registers the view for setBusy and appends it to body with an 8 dp gap; fields go through
     * here too, so they lock during requests.
     */
    private <T extends View> T control(T view) {
        controls.add(view);
        add(body, view, 8);
        return view;
    }

    private EditText field(String hint, int inputType) {
        EditText field = control(new EditText(this));
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setTextColor(ink);
        field.setHintTextColor(muted);
        field.setHint(tr(hint));
        field.setContentDescription(tr(hint));
        return field;
    }

    /**
     * Every child gets full width, wrapped height and a top margin given in dp.
     */
    private void add(LinearLayout parent, View view, int topDp) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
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

    private Button button(String value, boolean primary) {
        Button button = new Button(this);
        button.setText(tr(value));
        button.setAllCaps(false);
        button.setTextSize(15);
        // Primary buttons use the fixed INK colour on the primary background; the others use the
        // themed accent.
        button.setTextColor(primary ? FolafollUi.INK : accent);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setMinHeight(dp(48));
        // Removes the default elevation animation on press.
        button.setStateListAnimator(null);
        button.setBackground(primary ? FolafollUi.primary(this, 12)
                : FolafollUi.touch(this, surface, 12, border));
        return button;
    }

    /**
     * Every shown string passes through here with the language flag read in onCreate.
     */
    private String tr(String value) {
        return AppAppearance.text(english, value);
    }

    private int dp(float value) {
        return FolafollUi.dp(this, value);
    }
}
