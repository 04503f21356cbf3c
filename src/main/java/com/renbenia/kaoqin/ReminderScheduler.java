/*
 * Turns a JSON array of check-in tasks into Android alarms that broadcast to ReminderReceiver a
 * set number of minutes before each pending task's deadline, or shows the notification at once
 * when that moment has passed but the deadline has not. Each reminder is identified by one key
 * (date|node id|deadline|lead minutes), which drives the intent's data URI, the notification id
 * and the two key sets persisted through NotificationPrefs. On every resync, the scheduled set is
 * rebuilt, and alarms whose keys dropped out are cancelled. The acked set stops a reminder already
 * shown from being shown again.
 */
package com.renbenia.kaoqin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReminderScheduler {
    private static final String ACTION_TASK_REMINDER = "com.renbenia.kaoqin.TASK_REMINDER";
    private static final String DEFAULT_TARGET_URL = "/mobile/";
    private static final int DEFAULT_LOCAL_TEST_DELAY_SECONDS = 5;
    private static final int MAX_LOCAL_TEST_DELAY_SECONDS = 30;
    /**
     * Takes the first HH:mm run anywhere in the string, so "18:30:00" yields "18:30".
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("(\\d{2}:\\d{2})");

    private ReminderScheduler() {
    }

    /**
     * Expects the full current task list, because any stored key not rebuilt here has its alarm
     * cancelled. A negative lead is treated as zero.
     */
    static void resyncTaskReminders(Context context, JSONArray tasks, int reminderLeadMinutes) {
        String today = currentDate();
        long now = System.currentTimeMillis();
        Set<String> scheduledKeys = new HashSet<>();
        Set<String> ackedKeys = NotificationPrefs.getAckedReminderKeys(context);
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.optJSONObject(i);
            if (task == null) {
                continue;
            }
            String status = task.optString("status", "pending");
            if (!"pending".equalsIgnoreCase(status)) {
                continue;
            }
            // Falls back through alternative field names, then to a default label or today's date.
            String taskName = firstNonEmpty(task.optString("task_name", ""), task.optString("name", ""), "打卡任务");
            int taskNodeId = task.optInt("task_node_id", task.optInt("node_id", 0));
            String recordDate = firstNonEmpty(task.optString("record_date", ""), today);
            String windowEndTime = extractTime(task.optString("window_end", ""));
            String scheduledTime = extractTime(task.optString("scheduled_time", ""));
            // The window end is preferred over the scheduled time. A task with neither is skipped.
            String deadlineTime = TextUtils.isEmpty(windowEndTime) ? scheduledTime : windowEndTime;
            if (TextUtils.isEmpty(deadlineTime)) {
                continue;
            }
            long deadlineMillis = parseDateTime(recordDate, deadlineTime);
            if (deadlineMillis <= 0) {
                continue;
            }
            String reminderKey = buildReminderKey(recordDate, taskNodeId, deadlineTime, reminderLeadMinutes);
            // Example: a deadline of 18:00 with a 15-minute lead gives a reminder at 17:45.
            long reminderMillis = deadlineMillis - Math.max(0, reminderLeadMinutes) * 60_000L;
            String body = "任务「" + taskName + "」将在 " + deadlineTime + " 截止，请及时完成打卡";
            // We are already inside the reminder window, so notify now, once per key, instead of
            // setting an alarm that would fire in the past.
            if (reminderMillis <= now && now < deadlineMillis) {
                if (!ackedKeys.contains(reminderKey)) {
                    NotificationHelper.showTaskReminder(context, reminderNotificationId(reminderKey), "打卡提醒", body, DEFAULT_TARGET_URL);
                    ackedKeys.add(reminderKey);
                }
                continue;
            }
            // Tasks whose deadline has passed match neither branch. They are left out of
            // scheduledKeys, so any old alarm for them is cancelled below.
            if (reminderMillis > now && deadlineMillis > now) {
                scheduleReminderAlarm(context, reminderKey, reminderMillis, "打卡提醒", body, DEFAULT_TARGET_URL, NotificationHelper.CHANNEL_TASKS, reminderNotificationId(reminderKey));
                scheduledKeys.add(reminderKey);
            }
        }
        // Cancelling must happen before the stored set is overwritten, because that set is the
        // only record of which alarms exist.
        cancelRemovedReminders(context, NotificationPrefs.getScheduledReminderKeys(context), scheduledKeys);
        NotificationPrefs.setScheduledReminderKeys(context, scheduledKeys);
        // Within a resync, the acked set only grows. It is cleared in cancelAll.
        NotificationPrefs.setAckedReminderKeys(context, ackedKeys);
    }

    /**
     * Cancels every stored alarm by diffing against an empty active set, then forgets both key
     * sets.
     */
    static void cancelAll(Context context) {
        cancelRemovedReminders(context, NotificationPrefs.getScheduledReminderKeys(context), new HashSet<String>());
        NotificationPrefs.setScheduledReminderKeys(context, new HashSet<String>());
        NotificationPrefs.setAckedReminderKeys(context, new HashSet<String>());
    }

    /**
     * Recording the key means a later resync that finds the task inside its reminder window will
     * not show it a second time.
     */
    static void markReminderDelivered(Context context, String reminderKey) {
        if (TextUtils.isEmpty(reminderKey)) {
            return;
        }
        Set<String> ackedKeys = NotificationPrefs.getAckedReminderKeys(context);
        ackedKeys.add(reminderKey);
        NotificationPrefs.setAckedReminderKeys(context, ackedKeys);
    }

    static void scheduleLocalTestNotification(Context context, int delaySeconds) {
        // Clamps the delay to 3..30 seconds, and a non-positive delay means 5. For example, 0
        // becomes 5, 1 becomes 3 and 100 becomes 30.
        int safeDelaySeconds = Math.max(3, Math.min(MAX_LOCAL_TEST_DELAY_SECONDS, delaySeconds > 0 ? delaySeconds : DEFAULT_LOCAL_TEST_DELAY_SECONDS));
        long now = System.currentTimeMillis();
        String reminderKey = "local_test|" + now;
        // The id falls in 900000..989999, apart from task reminder ids (300000..899999). The key
        // is not stored, so resync never cancels this alarm.
        scheduleReminderAlarm(context, reminderKey, System.currentTimeMillis() + safeDelaySeconds * 1000L, "本机通知测试", "如果桌面或锁屏能收到这条，说明手机系统通知权限正常。", DEFAULT_TARGET_URL, NotificationHelper.CHANNEL_MESSAGES, 900000 + Math.abs(reminderKey.hashCode() % 90000));
    }

    private static void scheduleReminderAlarm(Context context, String reminderKey, long triggerAtMillis, String title, String content, String targetUrl, String channelId, int notificationId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // Every alarm shares request code 0. PendingIntents are told apart by the intent's action,
        // component and data URI, not its extras. FLAG_UPDATE_CURRENT therefore replaces the
        // extras when the same key is scheduled again.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            buildReminderIntent(context, reminderKey, title, content, targetUrl, channelId, notificationId),
            PendingIntent.FLAG_UPDATE_CURRENT | pendingIntentImmutableFlag()
        );
        // setAndAllowWhileIdle lets the alarm fire during Doze, though its timing may be deferred.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }
    }

    private static void cancelRemovedReminders(Context context, Set<String> existingKeys, Set<String> activeKeys) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        for (String key : existingKeys) {
            if (activeKeys.contains(key)) {
                continue;
            }
            // Only the action, component and data need to match the scheduled intent for cancel to
            // find it, so blank title and content are enough here.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                buildReminderIntent(context, key, "", "", DEFAULT_TARGET_URL, NotificationHelper.CHANNEL_TASKS, reminderNotificationId(key)),
                PendingIntent.FLAG_UPDATE_CURRENT | pendingIntentImmutableFlag()
            );
            alarmManager.cancel(pendingIntent);
        }
    }

    private static Intent buildReminderIntent(Context context, String reminderKey, String title, String content, String targetUrl, String channelId, int notificationId) {
        return new Intent(context, ReminderReceiver.class)
            .setAction(ACTION_TASK_REMINDER)
            .setData(Uri.parse("yuanyuan://reminder/" + Uri.encode(reminderKey)))
            .putExtra(ReminderReceiver.EXTRA_REMINDER_KEY, reminderKey)
            .putExtra(ReminderReceiver.EXTRA_TITLE, title)
            .putExtra(ReminderReceiver.EXTRA_CONTENT, content)
            .putExtra(ReminderReceiver.EXTRA_TARGET_URL, targetUrl)
            .putExtra(ReminderReceiver.EXTRA_CHANNEL, channelId)
            .putExtra(ReminderReceiver.EXTRA_NOTIFICATION_ID, notificationId);
    }

    private static String buildReminderKey(String recordDate, int taskNodeId, String deadlineTime, int reminderLeadMinutes) {
        // The lead is clamped the same way as the offset in resyncTaskReminders, so the key
        // describes the time actually scheduled.
        return recordDate + "|" + taskNodeId + "|" + deadlineTime + "|" + Math.max(0, reminderLeadMinutes);
    }

    private static int reminderNotificationId(String reminderKey) {
        // The remainder lies strictly within ±600000, so its absolute value gives ids
        // 300000..899999. Distinct keys can still collide.
        return 300000 + Math.abs(reminderKey.hashCode() % 600000);
    }

    private static String currentDate() {
        // Uses the default time zone, matching parseDateTime, so "today" and deadlines agree.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        return format.format(new Date());
    }

    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        // Returns an empty string when every candidate is null or empty.
        return "";
    }

    private static String extractTime(String rawValue) {
        Matcher matcher = TIME_PATTERN.matcher(rawValue == null ? "" : rawValue.trim());
        // Uses find rather than matches, so the time can be embedded in a longer date-time string.
        return matcher.find() ? matcher.group(1) : "";
    }

    private static long parseDateTime(String recordDate, String timeValue) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        format.setTimeZone(TimeZone.getDefault());
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing.
            Date date = format.parse(recordDate + " " + timeValue);
            return date == null ? -1 : date.getTime();
        } catch (ParseException ignored) {
            // -1 tells the caller to skip the task.
            return -1;
        }
    }

    /**
     * FLAG_IMMUTABLE is only available from API 23. The receiver just reads the extras set here,
     * so the intent need not be mutable.
     */
    private static int pendingIntentImmutableFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }
}
