/*
 * Builds and posts the app's notifications on two Android channels, one for server messages and
 * one for attendance task reminders. showMessageNotification and showTaskReminder differ only in
 * the channel ID they pass to show(). On every post, show() first creates the channels and then
 * checks the notification permission. It then builds a tap action that reopens LauncherActivity
 * with an optional target URL, and posts under the caller's notification ID, so reusing an ID
 * replaces the earlier notification.
 */
package com.renbenia.kaoqin;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

final class NotificationHelper {
    /**
     * Channel IDs are persistent keys: on Android 8.0 and later a notification posted to an ID
     * whose channel was never created is not shown, which is why show() calls ensureChannels
     * first.
     */
    static final String CHANNEL_MESSAGES = "attendance_messages";
    static final String CHANNEL_TASKS = "attendance_tasks";

    private NotificationHelper() {
    }

    static void ensureChannels(Context context) {
        // Channels exist only from API 26; on older versions the builder ignores the channel ID
        // and uses the priority and defaults set in show() instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;

        NotificationChannel messages = new NotificationChannel(
                CHANNEL_MESSAGES, "系统消息", NotificationManager.IMPORTANCE_HIGH
        );
        messages.setDescription("审批、系统通知、全员消息");
        messages.enableVibration(true);

        NotificationChannel tasks = new NotificationChannel(
                CHANNEL_TASKS, "打卡提醒", NotificationManager.IMPORTANCE_HIGH
        );
        tasks.setDescription("打卡任务开始前和截止前提醒");
        tasks.enableVibration(true);

        // Creating a channel that already exists does not reset the settings the user chose for
        // it, so calling this before every post is cheap and idempotent.
        manager.createNotificationChannel(messages);
        manager.createNotificationChannel(tasks);
    }

    static boolean hasPermission(Context context) {
        // Below API 33, posting needs no runtime permission, so this always reports true there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    static void showMessageNotification(Context context, int notificationId, String title, String content, String targetUrl) {
        show(context, CHANNEL_MESSAGES, notificationId, title, content, targetUrl);
    }

    static void showTaskReminder(Context context, int notificationId, String title, String content, String targetUrl) {
        show(context, CHANNEL_TASKS, notificationId, title, content, targetUrl);
    }

    private static void show(Context context, String channelId, int notificationId, String title, String content, String targetUrl) {
        ensureChannels(context);
        // With no permission the call returns silently, and callers get no signal that nothing was
        // posted.
        if (!hasPermission(context)) return;

        // A null or empty title or body falls back to the app name, so the notification never
        // shows blank text.
        String safeTitle = TextUtils.isEmpty(title) ? context.getString(R.string.app_name) : title;
        String safeContent = TextUtils.isEmpty(content) ? context.getString(R.string.app_name) : content;

        // Using the notification ID as the request code keeps each notification's PendingIntent
        // separate, and FLAG_UPDATE_CURRENT swaps in the new target URL extra when an ID is
        // reused.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                notificationId,
                buildOpenAppIntent(context, targetUrl),
                PendingIntent.FLAG_UPDATE_CURRENT | pendingIntentImmutableFlag()
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(safeTitle)
                .setContentText(safeContent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(safeContent))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(contentIntent);

        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }

    private static Intent buildOpenAppIntent(Context context, String targetUrl) {
        // NEW_TASK is needed to start an activity from a non-activity context, and SINGLE_TOP with
        // CLEAR_TOP reuse an existing LauncherActivity on top of the stack instead of stacking a
        // new copy.
        Intent intent = new Intent(context, LauncherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!TextUtils.isEmpty(targetUrl)) {
            intent.putExtra(LauncherActivity.EXTRA_TARGET_URL, targetUrl);
        }
        return intent;
    }

    private static int pendingIntentImmutableFlag() {
        // FLAG_IMMUTABLE exists only from API 23, so older versions get no extra flag.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }
}
