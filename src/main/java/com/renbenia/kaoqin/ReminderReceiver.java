/*
 * Turns a scheduled reminder broadcast into a posted notification. It reads the reminder key and
 * display fields from the intent extras, records the key as delivered with ReminderScheduler, and
 * posts on the messages channel only when that channel is named; any other or missing channel goes
 * to task reminders.
 */
package com.renbenia.kaoqin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class ReminderReceiver extends BroadcastReceiver {
    static final String EXTRA_NOTIFICATION_ID = "extra_notification_id";
    static final String EXTRA_REMINDER_KEY = "extra_reminder_key";
    static final String EXTRA_CHANNEL = "extra_channel";
    static final String EXTRA_TITLE = "extra_title";
    static final String EXTRA_CONTENT = "extra_content";
    static final String EXTRA_TARGET_URL = "extra_target_url";

    @Override
    public void onReceive(Context context, Intent intent) {
        String reminderKey = intent.getStringExtra(EXTRA_REMINDER_KEY);
        // Broadcasts without a reminder key are dropped, since there is nothing to mark delivered.
        if (TextUtils.isEmpty(reminderKey)) return;

        // Delivery is recorded before posting, so it counts even if show() posts nothing for lack
        // of permission.
        ReminderScheduler.markReminderDelivered(context, reminderKey);

        // Without an ID extra, the key's hash gives an ID from 300000 to 899999; the remainder
        // lies strictly between -600000 and 600000, so Math.abs cannot overflow.
        int notificationId = intent.getIntExtra(
                EXTRA_NOTIFICATION_ID,
                300000 + Math.abs(reminderKey.hashCode() % 600000)
        );
        String channel = intent.getStringExtra(EXTRA_CHANNEL);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String content = intent.getStringExtra(EXTRA_CONTENT);
        String targetUrl = intent.getStringExtra(EXTRA_TARGET_URL);

        if (NotificationHelper.CHANNEL_MESSAGES.equals(channel)) {
            NotificationHelper.showMessageNotification(context, notificationId, title, content, targetUrl);
        } else {
            NotificationHelper.showTaskReminder(context, notificationId, title, content, targetUrl);
        }
    }
}
