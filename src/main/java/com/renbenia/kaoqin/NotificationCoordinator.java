/*
 * Turns login, logout and notification-toggle events into WorkManager sync jobs and reminder
 * cleanup. Every path that schedules work first requires that the stored notifications flag is on
 * and a non-empty auth token is stored. Two uniquely named jobs exist, both needing a network: a
 * periodic one every 15 minutes and a one-off one for immediate syncs. Work from
 * BackgroundSyncScheduler runs alongside them, and cancelAllSync removes all three. State lives in
 * NotificationPrefs, so callers pass only a Context.
 */
package com.renbenia.kaoqin;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

final class NotificationCoordinator {
    private static final String PERIODIC_WORK_NAME = "yuanyuan_notification_sync_periodic";
    private static final String IMMEDIATE_WORK_NAME = "yuanyuan_notification_sync_now";
    /**
     * Foreground syncs requested closer together than 20 seconds are skipped;
     * NotificationPrefs.shouldEnqueueSync performs that check.
     */
    private static final long FOREGROUND_SYNC_MIN_INTERVAL_MS = TimeUnit.SECONDS.toMillis(20);

    private NotificationCoordinator() {}

    /**
     * Channels are ensured on every call. Sync work is scheduled only when canSyncNow holds, so
     * with no stored token nothing is scheduled.
     */
    static void initialize(Context context) {
        Context appContext = context.getApplicationContext();
        NotificationHelper.ensureChannels(appContext);
        if (canSyncNow(appContext)) {
            schedulePeriodicSync(appContext);
            BackgroundSyncScheduler.schedule(appContext);
        }
    }

    static void updateAuthToken(Context context, String token) {
        updateAuthToken(context, token, true);
    }

    /**
     * Tokens are trimmed and null becomes empty, so " abc " equals a stored "abc"; then nothing is
     * cleared, and an immediate sync is queued only if requested and allowed. An empty new token
     * ends the session. A different token replaces the stored one and wipes reminders, caches and
     * sync state before any new sync is scheduled, and scheduling happens only while notifications
     * are on.
     */
    static void updateAuthToken(Context context, String token, boolean immediateSync) {
        Context appContext = context.getApplicationContext();
        String normalizedToken = token == null ? "" : token.trim();
        if (TextUtils.equals(NotificationPrefs.getAuthToken(appContext), normalizedToken)) {
            if (immediateSync && canSyncNow(appContext)) {
                enqueueImmediateSync(appContext);
            }
            return;
        }
        if (TextUtils.isEmpty(normalizedToken)) {
            clearSession(appContext);
            return;
        } else {
            NotificationPrefs.setAuthToken(appContext, normalizedToken);
            // Old reminders are cancelled even when notifications are off, before the caches that
            // hold their keys are cleared.
            ReminderScheduler.cancelAll(appContext);
            NotificationPrefs.clearNotificationCaches(appContext);
            NotificationPrefs.clearSyncState(appContext);
        }
        if (!NotificationPrefs.isNotificationsEnabled(appContext)) {
            return;
        }
        schedulePeriodicSync(appContext);
        BackgroundSyncScheduler.schedule(appContext);
        if (immediateSync) {
            enqueueImmediateSync(appContext);
        }
    }

    /**
     * The flag is saved first, because the scheduling calls read it back through canSyncNow.
     * Enabling without a token only stores the flag. Disabling stops all work and reminders and
     * drops sync state but keeps the token.
     */
    static void setNotificationsEnabled(Context context, boolean enabled) {
        Context appContext = context.getApplicationContext();
        NotificationPrefs.setNotificationsEnabled(appContext, enabled);
        if (enabled && !TextUtils.isEmpty(NotificationPrefs.getAuthToken(appContext))) {
            schedulePeriodicSync(appContext);
            BackgroundSyncScheduler.schedule(appContext);
            enqueueImmediateSync(appContext);
        } else if (!enabled) {
            cancelAllSync(appContext);
            ReminderScheduler.cancelAll(appContext);
            NotificationPrefs.clearSyncState(appContext);
        }
    }

    static void clearSession(Context context) {
        Context appContext = context.getApplicationContext();
        // The token is blanked first, so canSyncNow fails for any sync attempted afterwards.
        NotificationPrefs.setAuthToken(appContext, "");
        // Reminders are cancelled while the caches still hold their keys.
        ReminderScheduler.cancelAll(appContext);
        NotificationPrefs.clearNotificationCaches(appContext);
        NotificationPrefs.clearSyncState(appContext);
        cancelAllSync(appContext);
    }

    static void schedulePeriodicSync(Context context) {
        Context appContext = context.getApplicationContext();
        if (!canSyncNow(appContext)) {
            return;
        }
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // 15 minutes is the shortest period WorkManager accepts for periodic work.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                NotificationSyncWorker.class,
                15,
                TimeUnit.MINUTES
        )
                .setConstraints(constraints)
                .addTag(PERIODIC_WORK_NAME)
                .build();
        // UPDATE keeps a single periodic job under this name and updates it in place instead of
        // adding a second one.
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request
        );
    }

    /**
     * Records the enqueue in NotificationPrefs, then queues the one-off job without the foreground
     * throttle.
     */
    static void enqueueImmediateSync(Context context) {
        Context appContext = context.getApplicationContext();
        if (!canSyncNow(appContext)) {
            return;
        }
        NotificationPrefs.markSyncEnqueued(appContext);
        enqueueImmediateSyncInternal(appContext);
    }

    static void enqueueForegroundSync(Context context) {
        Context appContext = context.getApplicationContext();
        if (!canSyncNow(appContext)
                || !NotificationPrefs.shouldEnqueueSync(appContext, FOREGROUND_SYNC_MIN_INTERVAL_MS)) {
            return;
        }
        enqueueImmediateSyncInternal(appContext);
    }

    private static void enqueueImmediateSyncInternal(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // Asks for expedited execution and falls back to ordinary work when the app's expedited
        // quota is used up.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NotificationSyncWorker.class)
                .setConstraints(constraints)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .addTag(IMMEDIATE_WORK_NAME)
                .build();
        // REPLACE cancels a pending one-off sync and queues this one, so at most one immediate
        // sync waits at a time.
        WorkManager.getInstance(context).enqueueUniqueWork(
                IMMEDIATE_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                request
        );
    }

    static void cancelAllSync(Context context) {
        Context appContext = context.getApplicationContext();
        WorkManager.getInstance(appContext).cancelUniqueWork(IMMEDIATE_WORK_NAME);
        WorkManager.getInstance(appContext).cancelUniqueWork(PERIODIC_WORK_NAME);
        BackgroundSyncScheduler.cancel(appContext);
    }

    /**
     * Needs both the flag on and a non-empty token; if either is missing, all scheduling is
     * blocked.
     */
    private static boolean canSyncNow(Context context) {
        return NotificationPrefs.isNotificationsEnabled(context)
                && !TextUtils.isEmpty(NotificationPrefs.getAuthToken(context));
    }
}
