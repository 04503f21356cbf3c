/*
 * Runs one notification sync on a worker thread when the sync alarm fires, then re-arms the alarm.
 * If notifications are off or no auth token is stored, it cancels the alarm instead.
 */
package com.renbenia.kaoqin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the background sync alarm: refreshes notification state
 * and re-arms the next polling alarm.
 */
public class BackgroundSyncReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        if (!NotificationPrefs.isNotificationsEnabled(appContext)) {
            BackgroundSyncScheduler.cancel(appContext);
            return;
        }

        String authToken = NotificationPrefs.getAuthToken(appContext).trim();
        if (authToken.isEmpty()) {
            BackgroundSyncScheduler.cancel(appContext);
            return;
        }

        // goAsync keeps the broadcast alive past onReceive. finish is called once, in the finally
        // block, after the thread ends.
        PendingResult pendingResult = goAsync();
        new Thread(() -> {
            try {
                NotificationSyncEngine.sync(appContext);
            } finally {
                // Re-arming happens even if sync throws. schedule checks the prefs again and may
                // cancel instead.
                BackgroundSyncScheduler.schedule(appContext);
                pendingResult.finish();
            }
        }, "yuanyuan-background-sync").start();
    }
}
