/*
 * Keeps at most one pending alarm that fires BackgroundSyncReceiver three minutes after
 * scheduling. schedule and cancel build identical PendingIntents, so each call replaces or removes
 * the same alarm. schedule cancels the alarm instead when notifications are off or no token
 * exists.
 */
package com.renbenia.kaoqin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

/** Arms a one-shot wake-up alarm for background notification sync; the receiver re-arms it after each run. */
final class BackgroundSyncScheduler {
    static final String ACTION_BACKGROUND_SYNC = "com.renbenia.kaoqin.BACKGROUND_NOTIFICATION_SYNC";
    private static final int REQUEST_CODE = 2001;
    private static final long SYNC_INTERVAL_MS = TimeUnit.MINUTES.toMillis(3);

    private BackgroundSyncScheduler() {
    }

    static void schedule(Context context) {
        Context appContext = context.getApplicationContext();
        if (!NotificationPrefs.isNotificationsEnabled(appContext)
                || TextUtils.isEmpty(NotificationPrefs.getAuthToken(appContext))) {
            cancel(appContext);
            return;
        }

        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        // Uses wall-clock time, which matches the RTC_WAKEUP alarm type used below.
        long triggerAt = System.currentTimeMillis() + SYNC_INTERVAL_MS;
        // The same request code and a matching intent make a repeat call replace the earlier alarm
        // rather than add a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                appContext,
                REQUEST_CODE,
                buildIntent(appContext),
                pendingIntentImmutableFlag() | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // From API 23, setAndAllowWhileIdle lets the alarm fire during Doze, though the system may
        // delay it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        }
    }

    static void cancel(Context context) {
        Context appContext = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // The PendingIntent must match the one used in schedule (request code, component, action
        // and data), or no alarm is cancelled.
        alarmManager.cancel(PendingIntent.getBroadcast(
                appContext,
                REQUEST_CODE,
                buildIntent(appContext),
                pendingIntentImmutableFlag() | PendingIntent.FLAG_UPDATE_CURRENT
        ));
    }

    /**
     * The data URI is part of the intent's identity for matching.
     */
    private static Intent buildIntent(Context context) {
        return new Intent(context, BackgroundSyncReceiver.class)
                .setAction(ACTION_BACKGROUND_SYNC)
                .setData(Uri.parse("yuanyuan://notification/background-sync"));
    }

    /**
     * FLAG_IMMUTABLE exists only from API 23.
     */
    private static int pendingIntentImmutableFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE
                : 0;
    }
}
