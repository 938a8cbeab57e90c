/*
 * Checks the backend for result alerts and posts one notification for each alert id not seen
 * before. Checks come either from a periodic JobScheduler job or from an on-demand foreground
 * check. Both paths run deliver on a background thread while holding AlertAccount.LOCK. deliver
 * reads the device_enabled flag and the session from AlertAccount, refreshing the session on
 * expiry or a 401, and keeps the set of notified ids under seen. canNotify creates the channel and
 * then gates each run on permission, app-level enablement and channel importance.
 * FOREGROUND_PENDING keeps at most one foreground check queued or running.
 */
package bd.folafolkhujun.live;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AlertJob extends JobService {
    /**
     * On Android O and later, every notification built here goes to this channel.
     */
    static final String CHANNEL = "folafoll_result_alerts_v2";
    /**
     * Carries the alert id into MainActivity when a notification is tapped.
     */
    static final String EXTRA_RELEASE = "result_notification_release";
    /**
     * Fixed id that lets schedule find an existing job and lets cancel remove it.
     */
    private static final int JOB_ID = 610;
    /**
     * Read only to carry the user's importance and muted sound over to the new channel.
     */
    private static final String OLD_CHANNEL = "new_results";
    /**
     * A single thread, so foreground deliveries run one at a time off the caller's thread.
     */
    private static final Executor FOREGROUND_CHECKS =
            Executors.newSingleThreadExecutor();
    /**
     * Becomes true on a successful compareAndSet in checkNow and turns false in the task's finally
     * block; calls made in between are dropped.
     */
    private static final AtomicBoolean FOREGROUND_PENDING =
            new AtomicBoolean();

    /**
     * Outcome of deliver. eligible counts valid ids in the feed, posted counts new notifications,
     * and signInRequired is set when no usable session exists.
     */
    static final class Delivery {
        final int eligible;
        final int posted;
        final boolean signInRequired;

        Delivery(int eligible, int posted, boolean signInRequired) {
            this.eligible = eligible;
            this.posted = posted;
            this.signInRequired = signInRequired;
        }
    }

    private static Uri sound(Context context) {
        return Uri.parse("android.resource://" + context.getPackageName()
                + "/raw/folafoll_chime");
    }

    private static AudioAttributes notificationAudio() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }

    static void createChannel(Context context) {
        // Before O there are no channels; sound is set per notification in builder instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        NotificationChannel previous = manager.getNotificationChannel(OLD_CHANNEL);
        int importance = previous == null ? NotificationManager.IMPORTANCE_DEFAULT
                : previous.getImportance();
        // An old channel whose importance is unspecified would otherwise carry that value over, so
        // it is mapped to default.
        if (importance == NotificationManager.IMPORTANCE_UNSPECIFIED) {
            importance = NotificationManager.IMPORTANCE_DEFAULT;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, "Folafoll result alerts", importance);
        channel.setSound(
                previous != null && previous.getSound() == null ? null : sound(context),
                notificationAudio());
        manager.createNotificationChannel(channel);
    }

    /**
     * False when notification permission is missing on 13+, when the app's notifications are off
     * on N+, or when the channel is missing or blocked on O+.
     */
    static boolean canNotify(Context context) {
        createChannel(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !manager.areNotificationsEnabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
            if (channel == null || channel.getImportance()
                    == NotificationManager.IMPORTANCE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true without rescheduling when the job is already pending. Otherwise it schedules a
     * run every 15 * 60 * 1000 = 900000 ms that needs any network and persists across reboots; a
     * SecurityException from scheduling returns false.
     */
    static boolean schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() == JOB_ID) return true;
        }

        JobInfo job = new JobInfo.Builder(
                JOB_ID, new ComponentName(context, AlertJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000)
                .setPersisted(true)
                .build();
        try {
            return scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS;
        } catch (SecurityException failure) {
            return false;
        }
    }

    static void checkNow(Context context) {
        if (!AlertAccount.deviceEnabled(context)
                || !canNotify(context)
                || !FOREGROUND_PENDING.compareAndSet(false, true)) {
            return;
        }

        // The application context is used because the queued task can outlive the caller.
        Context app = context.getApplicationContext();
        // Make sure the periodic job exists as well.
        schedule(app);
        FOREGROUND_CHECKS.execute(() -> {
            try {
                // Shares the account lock with the background job.
                synchronized (AlertAccount.LOCK) {
                    deliver(app);
                }
            } catch (Exception ignored) {
                // Failures of a foreground check are ignored.
            } finally {
                FOREGROUND_PENDING.set(false);
            }
        });
    }

    static boolean sendTest(Context context) {
        if (!canNotify(context)) return false;
        boolean english = AppAppearance.english(context);
        Notification notification = builder(context)
                .setContentTitle("Folafoll")
                .setContentText(english
                        ? "Test notification"
                        : "পরীক্ষামূলক নোটিফিকেশন")
                .build();
        // A fixed tag and id, so repeated tests replace a single notification.
        context.getSystemService(NotificationManager.class).notify(
                "folafoll_test", 1, notification);
        return true;
    }

    static void cancel(Context context) {
        context.getSystemService(JobScheduler.class).cancel(JOB_ID);
        clearNotifications(context);
    }

    static void clearNotifications(Context context) {
        context.getSystemService(NotificationManager.class).cancelAll();
    }

    /**
     * The job thread currently running. It is set, cleared and compared only on the main thread,
     * where onStartJob, onStopJob and the runnable posted by runOnMain run.
     */
    private Worker worker;

    @Override
    public boolean onStartJob(JobParameters params) {
        // Returning false ends this run with no work started.
        if (!AlertAccount.deviceEnabled(this) || !canNotify(this)) return false;
        worker = new Worker(params);
        worker.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // deliver checks the interrupt flag before and after the request and on each alert.
        // Returning true asks the scheduler to run the job again.
        if (worker != null) worker.interrupt();
        worker = null;
        return true;
    }

    private void runOnMain(Runnable action) {
        new Handler(getMainLooper()).post(action);
    }

    private static Notification.Builder builder(Context context) {
        Notification.Builder notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL)
                : new Notification.Builder(context);
        // The small icon is looked up by resource name at runtime.
        notification.setSmallIcon(context.getResources().getIdentifier(
                        "notification_icon", "drawable", context.getPackageName()))
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_EVENT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification.setSound(
                    sound(context),
                    notificationAudio());
        }
        return notification;
    }

    // Posts a notification for every valid alert id not seen before and stores
    // the seen ids. Callers hold AlertAccount.LOCK.
    static Delivery deliver(Context context) throws Exception {
        // Returns an empty result without touching the network when interrupted, disabled or
        // unable to notify.
        if (Thread.currentThread().isInterrupted()
                || !AlertAccount.deviceEnabled(context)
                || !canNotify(context)) {
            return new Delivery(0, 0, false);
        }

        BackendApi api = AlertAccount.connection(context);
        // Missing or invalid configuration is thrown, and both callers swallow it.
        if (api == null) throw new IllegalStateException("Notification service unavailable");

        AlertAccount.Session session = AlertAccount.validSession(context, api);
        if (session == null) {
            // clear also cancels the periodic job, so background checks stop until a new session
            // is saved and the job is scheduled again.
            AlertAccount.clear(context);
            return new Delivery(0, 0, true);
        }

        JSONArray alerts;
        try {
            alerts = api.alerts(session.accessToken);
        } catch (BackendApi.HttpFailure failure) {
            // Only a 401 is retried, once, after a refresh; a second failure propagates.
            if (failure.status != HttpURLConnection.HTTP_UNAUTHORIZED) throw failure;
            session = AlertAccount.refresh(context, api, session);
            if (session == null) return new Delivery(0, 0, true);
            alerts = api.alerts(session.accessToken);
        }

        // Stop if interrupted or notifications were turned off during the request.
        if (Thread.currentThread().isInterrupted() || !canNotify(context)) {
            return new Delivery(0, 0, false);
        }

        SharedPreferences storage = AlertAccount.preferences(context);
        // Copied because the set returned by getStringSet must not be modified in place.
        Set<String> seen = new HashSet<>(storage.getStringSet("seen", new HashSet<>()));
        Set<String> active = new HashSet<>();

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        int posted = 0;
        // Walks the feed from the last element to the first, so the last entry is posted first.
        for (int index = alerts.length() - 1; index >= 0; index--) {
            if (Thread.currentThread().isInterrupted()) {
                // Keep the ids posted so far.
                storage.edit().putStringSet("seen", seen).apply();
                return new Delivery(active.size(), posted, false);
            }

            JSONObject value = alerts.getJSONObject(index);
            String id = value.getString("id");
            // An id must be lowercase alphanumeric groups joined by single hyphens: abc-12 passes,
            // while Abc, a--b and -a are skipped and neither counted nor remembered.
            if (!id.matches("[a-z0-9]+(?:-[a-z0-9]+)*")) continue;

            active.add(id);
            // Ids already seen still count as active, so retainAll below keeps them.
            if (seen.contains(id)) continue;

            // Every alert uses request code 0, but each one gets its own data URI, so each
            // PendingIntent is distinct and keeps its own id extra.
            PendingIntent target = PendingIntent.getActivity(
                    context,
                    0,
                    new Intent(context, MainActivity.class)
                            .putExtra(EXTRA_RELEASE, id)
                            .setData(Uri.parse("folafol://result/" + id))
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE);
            // The alert id is the tag, so posting the same alert again replaces its notification
            // instead of duplicating it.
            manager.notify(
                    id,
                    1,
                    builder(context)
                            .setContentTitle(value.getString("title"))
                            .setContentText(value.getString("authority"))
                            .setContentIntent(target)
                            .build());
            seen.add(id);
            posted++;
        }

        // Forget ids that are no longer in the feed.
        seen.retainAll(active);
        // apply writes asynchronously; the lock is released before the write is guaranteed to
        // reach disk.
        storage.edit().putStringSet("seen", seen).apply();
        return new Delivery(active.size(), posted, false);
    }

    private final class Worker extends Thread {
        final JobParameters params;

        Worker(JobParameters params) {
            super("result-alerts");
            this.params = params;
        }

        @Override
        public void run() {
            try {
                synchronized (AlertAccount.LOCK) {
                    AlertJob.deliver(AlertJob.this);
                }
            } catch (Exception ignored) {
                // A later periodic run can retry if the API or account storage fails.
            } finally {
                // Finishes on the main thread only if this worker is still current. If onStopJob
                // already cleared it, or a newer worker replaced it, jobFinished is skipped; false
                // means no retry is requested.
                runOnMain(() -> {
                    if (worker == this) {
                        worker = null;
                        jobFinished(params, false);
                    }
                });
            }
        }
    }
}
