/*
 * After boot, restarts syncing only when notifications are enabled and a token exists. It sets up
 * periodic sync, arms the alarm and asks for an immediate sync, in that order.
 */
package com.renbenia.kaoqin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/** Rehydrates background sync jobs after device boot. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!NotificationPrefs.isNotificationsEnabled(context)
                || TextUtils.isEmpty(NotificationPrefs.getAuthToken(context))) {
            return;
        }

        NotificationCoordinator.schedulePeriodicSync(context);
        BackgroundSyncScheduler.schedule(context);
        NotificationCoordinator.enqueueImmediateSync(context);
    }
}
