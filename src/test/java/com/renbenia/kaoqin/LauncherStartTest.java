/*
 * Checks what a fresh start sets up: both notification channels, the mobile start page loaded with
 * `_appv` and `_t` query parameters, the `YuanyuanAndroid` bridge, and an injected script that
 * mentions `--safe-top`. A second test shows that a stored session with notifications on makes the
 * application's start arm one background alarm and one periodic unique work.
 */
package com.renbenia.kaoqin;

import static com.renbenia.kaoqin.TestSupport.alarmsFor;
import static com.renbenia.kaoqin.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.net.Uri;

import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {
    @Test
    public void startLoadsMobileSiteAndRegistersBridge() {
        // Both channels already exist before any activity is built, so the application's own
        // creation makes them.
        assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel(NotificationHelper.CHANNEL_MESSAGES));
        assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel(NotificationHelper.CHANNEL_TASKS));

        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Uri loaded = Uri.parse(TestSupport.webView(activity).getLastLoadedUrl());
        // The query is cleared so the base URL compares exactly, while `_t` is only checked for
        // presence.
        assertEquals("https://dk.attendance.example/mobile/", loaded.buildUpon().clearQuery().build().toString());
        assertEquals("1.0.28", loaded.getQueryParameter("_appv"));
        assertNotNull(loaded.getQueryParameter("_t"));
        assertTrue(TestSupport.webView(activity).getJavascriptInterface("YuanyuanAndroid") instanceof NativeAppBridge);
        assertTrue(TestSupport.webView(activity).getLastEvaluatedJavascript().contains("--safe-top"));
    }

    @Test
    public void startWithASessionSchedulesTheSync() throws Exception {
        // WorkManager must be started before `onCreate`, since application start enqueues the
        // periodic work.
        TestSupport.startWorkManager();
        NotificationPrefs.setAuthToken(app(), StubApi.TOKEN);
        NotificationPrefs.setNotificationsEnabled(app(), true);

        // `onCreate` runs again because Robolectric created the application before the session was
        // stored.
        app().onCreate();

        assertEquals(1, alarmsFor(BackgroundSyncReceiver.class).size());
        assertEquals(1, WorkManager.getInstance(app()).getWorkInfosForUniqueWork("yuanyuan_notification_sync_periodic").get().size());
    }
}
