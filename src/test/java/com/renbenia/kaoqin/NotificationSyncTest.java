/*
 * Drives notification sync end to end against the stub API: page bridge calls, WorkManager jobs,
 * alarm receivers and boot broadcasts. Each test writes the stub's data with `StubApi.serve`, and
 * then either awaits the unique sync work or calls `NotificationSyncEngine.sync` directly. Its
 * assertions check posted notifications and scheduled alarms through Robolectric shadows. Several
 * deadlines are fixed at `23:59` today, so the expected reminder times are built with `todayAt`.
 */
package com.renbenia.kaoqin;

import static com.renbenia.kaoqin.TestSupport.alarmsFor;
import static com.renbenia.kaoqin.TestSupport.app;
import static com.renbenia.kaoqin.TestSupport.await;
import static com.renbenia.kaoqin.TestSupport.notifications;
import static com.renbenia.kaoqin.TestSupport.todayAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationSyncTest {
    /**
     * Only the first message is unread. The second carries `"read":true`, so a sync posts one
     * notification.
     */
    private static final String UNREAD_AND_READ = "[{\"id\":101,\"title\":\"审批通过\",\"content\":\"补卡已通过\","
            + "\"data\":{\"click_url\":\"/mobile/#/messages/101\"}},"
            + "{\"id\":100,\"title\":\"旧消息\",\"content\":\"已读\",\"read\":true}]";
    /**
     * Only task node 1 is pending. The done node 2 gets no reminder.
     */
    private static final String PENDING_AND_DONE = "[{\"task_node_id\":1,\"task_name\":\"晚班签退\",\"status\":\"pending\",\"window_end\":\"23:59\"},"
            + "{\"task_node_id\":2,\"task_name\":\"早班签到\",\"status\":\"done\",\"window_end\":\"23:59\"}]";

    @Before
    public void setUp() throws Exception {
        // Starts the stub once per JVM and returns its data file. Tests then rewrite that file.
        StubApi.start();
        // Without a validated network the CONNECTED constraint keeps WorkManager jobs from
        // running.
        TestSupport.online();
        TestSupport.startWorkManager();
        // Notifications are posted only with this permission.
        // `localNotificationNeedsThePermission` later revokes it.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void pageSessionSyncsThroughWorkManager() throws Exception {
        StubApi.serve(UNREAD_AND_READ, PENDING_AND_DONE, "{\"task_reminder_advance_minutes\":1}");
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        NativeAppBridge bridge = TestSupport.bridge(activity);
        bridge.enableNotifications();
        bridge.syncAuthToken(StubApi.TOKEN);
        // `enableNotifications` followed by `syncAuthToken` enqueues the immediate unique work.
        // The test idles the main looper until that work has succeeded.
        await("the immediate sync", () -> workState("yuanyuan_notification_sync_now") == WorkInfo.State.SUCCEEDED);

        assertEquals(1, notifications().size());
        // 100101 is the notification id expected for message 101. In
        // `seenIdsAreNotPostedAgainButNewOnesAre`, 150123 is expected for message 650123. Both
        // equal 100000 plus the message id modulo 100000.
        Notification posted = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(100101);
        assertEquals(NotificationHelper.CHANNEL_MESSAGES, posted.getChannelId());
        assertEquals("审批通过", posted.extras.getString(Notification.EXTRA_TITLE));
        List<ScheduledAlarm> reminders = alarmsFor(ReminderReceiver.class);
        assertEquals(1, reminders.size());
        // With a `window_end` of `23:59` and a one-minute lead, the reminder lands at `23:58`
        // today.
        assertEquals(todayAt(23, 58), reminders.get(0).triggerAtTime);
        // The reminder key carries the task node id between bars, here `|1|`.
        assertTrue(shadowOf(reminders.get(0).operation).getSavedIntent().getStringExtra("extra_reminder_key").contains("|1|"));

        app().getSystemService(NotificationManager.class).cancelAll();
        // After `cancelAll`, a repeat sync of the same data posts nothing, because message 101
        // counts as already posted.
        assertEquals(NotificationSyncEngine.SyncStatus.SUCCESS, NotificationSyncEngine.sync(app()));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void pageLoadAndBridgeHandOverTheSession() throws Exception {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // A finished page load makes the activity read `mobile_token` from the page's
        // `localStorage`.
        TestSupport.webView(activity).getWebViewClient().onPageFinished(null, "https://dk.attendance.example/mobile/");
        assertTrue(TestSupport.webView(activity).getLastEvaluatedJavascript().contains("localStorage.getItem('mobile_token')"));
        // The callback receives the value JSON-quoted, as `evaluateJavascript` results come. The
        // token is stored unquoted.
        TestSupport.webView(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + StubApi.TOKEN + "\"");
        assertEquals(StubApi.TOKEN, NotificationPrefs.getAuthToken(app()));

        TestSupport.bridge(activity).clearAuth();
        assertEquals("", NotificationPrefs.getAuthToken(app()));
    }

    @Test
    public void refusedTokenClearsTheSession() throws Exception {
        StubApi.serve(UNREAD_AND_READ, PENDING_AND_DONE, "{}");
        NotificationPrefs.setAuthToken(app(), StubApi.TOKEN);
        // Going through `NotificationCoordinator` instead of the prefs also enqueues the immediate
        // sync and the background alarm that the assertions below count.
        NotificationCoordinator.setNotificationsEnabled(app(), true);
        await("the first sync", () -> workState("yuanyuan_notification_sync_now") == WorkInfo.State.SUCCEEDED);
        assertEquals(1, alarmsFor(ReminderReceiver.class).size());
        assertEquals(1, alarmsFor(BackgroundSyncReceiver.class).size());

        StubApi.refuseTokens();
        // Once the stub knows no token, a sync reports `SESSION_CLEARED`. The token is then
        // emptied, both kinds of alarm are cancelled and the periodic work is cancelled.
        assertEquals(NotificationSyncEngine.SyncStatus.SESSION_CLEARED, NotificationSyncEngine.sync(app()));

        assertEquals("", NotificationPrefs.getAuthToken(app()));
        assertTrue(alarmsFor(ReminderReceiver.class).isEmpty());
        assertTrue(alarmsFor(BackgroundSyncReceiver.class).isEmpty());
        assertEquals(WorkInfo.State.CANCELLED, workState("yuanyuan_notification_sync_periodic"));
    }

    @Test
    public void aNewTokenCancelsTheOldTokensReminders() throws Exception {
        StubApi.serve("[]", PENDING_AND_DONE, "{}");
        signIn();
        NotificationSyncEngine.sync(app());
        assertEquals(1, alarmsFor(ReminderReceiver.class).size());

        // Switching tokens removes the reminders that were armed under the previous token.
        NotificationCoordinator.updateAuthToken(app(), "another-token", false);

        assertTrue(alarmsFor(ReminderReceiver.class).isEmpty());
    }

    @Test
    public void backgroundAlarmSyncsAndRearmsOrCancels() throws Exception {
        StubApi.serve(UNREAD_AND_READ, "[]", "{}");
        signIn();
        BackgroundSyncScheduler.schedule(app());
        ScheduledAlarm first = alarmsFor(BackgroundSyncReceiver.class).get(0);

        fire(first);
        // Waits both for the posted message and for a background alarm to be present again after
        // the fired one.
        await("the background sync", () -> notifications().size() == 1
                && !alarmsFor(BackgroundSyncReceiver.class).isEmpty());
        long next = alarmsFor(BackgroundSyncReceiver.class).get(0).triggerAtTime;
        // The next background sync is expected about 180 s out, within 10 s.
        assertTrue(Math.abs(next - (System.currentTimeMillis() + 180_000)) < 10_000);

        // With notifications off, firing the alarm leaves no background alarm behind.
        NotificationPrefs.setNotificationsEnabled(app(), false);
        fire(alarmsFor(BackgroundSyncReceiver.class).get(0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(alarmsFor(BackgroundSyncReceiver.class).isEmpty());
    }

    @Test
    public void bootRearmsTheSync() throws Exception {
        StubApi.serve("[]", "[]", "{}");
        signIn();

        // The broadcast is restricted to this package so that it reaches the app's boot receiver.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(1, alarmsFor(BackgroundSyncReceiver.class).size());
        assertNotNull(workState("yuanyuan_notification_sync_periodic"));
    }

    @Test
    public void reminderAlarmPostsAndOpensItsTarget() throws Exception {
        StubApi.serve("[]", PENDING_AND_DONE, "{\"task_reminder_advance_minutes\":1}");
        signIn();
        NotificationSyncEngine.sync(app());

        fire(alarmsFor(ReminderReceiver.class).get(0));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Notification reminder = notifications().get(0);
        assertEquals(NotificationHelper.CHANNEL_TASKS, reminder.getChannelId());
        assertTrue(reminder.extras.getString(Notification.EXTRA_TEXT).contains("晚班签退"));
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());
        // A reminder's tap target is the relative path `/mobile/`. Opening the activity with it
        // loads the full start URL carrying `_appv`.
        assertEquals("/mobile/", open.getStringExtra(LauncherActivity.EXTRA_TARGET_URL));
        LauncherActivity opened = Robolectric.buildActivity(LauncherActivity.class, open).setup().get();
        assertTrue(TestSupport.webView(opened).getLastLoadedUrl().startsWith("https://dk.attendance.example/mobile/?_appv=1.0.28"));
    }

    @Test
    public void localTestNotificationNeedsThePermission() throws Exception {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        JSONObject answer = new JSONObject(TestSupport.bridge(activity).scheduleLocalTestNotification());
        assertTrue(answer.getBoolean("scheduled"));
        ScheduledAlarm alarm = alarmsFor(ReminderReceiver.class).get(0);
        // The test notification is due about 5 s after the call, within 2 s.
        assertTrue(Math.abs(alarm.triggerAtTime - (System.currentTimeMillis() + 5_000)) < 2_000);
        fire(alarm);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(NotificationHelper.CHANNEL_MESSAGES, notifications().get(0).getChannelId());

        // Once the permission is denied, the bridge answers `scheduled:false` and arms nothing.
        shadowOf(app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        answer = new JSONObject(TestSupport.bridge(activity).scheduleLocalTestNotification());
        assertFalse(answer.getBoolean("scheduled"));
        assertTrue(alarmsFor(ReminderReceiver.class).isEmpty());
    }

    @Test
    public void seenIdsAreNotPostedAgainButNewOnesAre() throws Exception {
        signIn();
        StubApi.serve(UNREAD_AND_READ, "[]", "{}");
        NotificationSyncEngine.sync(app());
        // Message 101 is served again, now without a read flag, next to a new id. Only the new id
        // is posted.
        StubApi.serve("[{\"id\":101,\"title\":\"审批通过\"},{\"id\":650123,\"title\":\"新消息\"}]", "[]", "{}");
        app().getSystemService(NotificationManager.class).cancelAll();

        NotificationSyncEngine.sync(app());

        assertEquals(1, notifications().size());
        assertNotNull(shadowOf(app().getSystemService(NotificationManager.class)).getNotification(150123));
    }

    @Test
    public void insideTheLeadWindowRemindsAtOnceAndOnlyOnce() throws Exception {
        signIn();
        // A 1440-minute lead puts the `23:59` deadline already inside the window. The reminder is
        // posted at once with no alarm, and the second sync does not post it again.
        StubApi.serve("[]", PENDING_AND_DONE, "{\"task_reminder_advance_minutes\":1440}");

        NotificationSyncEngine.sync(app());
        assertEquals(1, notifications().size());
        assertEquals(NotificationHelper.CHANNEL_TASKS, notifications().get(0).getChannelId());
        assertTrue(alarmsFor(ReminderReceiver.class).isEmpty());

        app().getSystemService(NotificationManager.class).cancelAll();
        NotificationSyncEngine.sync(app());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void windowEndIsTheDeadlineAndTheLeadDefaultsToTenMinutes() throws Exception {
        signIn();
        // The lead defaults to 10 minutes, counted from `window_end` and not from
        // `scheduled_time`: `23:59` minus 10 minutes gives `23:49`.
        StubApi.serve("[]", "[{\"task_node_id\":3,\"status\":\"pending\",\"window_end\":\"23:59\",\"scheduled_time\":\"23:00\"}]", "{}");

        NotificationSyncEngine.sync(app());

        assertEquals(todayAt(23, 49), alarmsFor(ReminderReceiver.class).get(0).triggerAtTime);
    }

    private static void fire(ScheduledAlarm alarm) {
        shadowOf(app().getSystemService(AlarmManager.class)).fireAlarm(alarm);
    }

    /**
     * Returns the state of the first work under the unique name, or null when none is enqueued.
     * Checked exceptions from `get` become an `AssertionError`, so `await` lambdas can call it.
     */
    private static WorkInfo.State workState(String uniqueName) {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(app()).getWorkInfosForUniqueWork(uniqueName).get();
            return infos.isEmpty() ? null : infos.get(0).getState();
        } catch (Exception exception) {
            throw new AssertionError(exception);
        }
    }

    /** A stored session with notifications on, as the page and the user leave it. */
    private static void signIn() {
        // This writes the prefs directly. The tests then run the sync or schedule themselves.
        NotificationPrefs.setAuthToken(app(), StubApi.TOKEN);
        NotificationPrefs.setNotificationsEnabled(app(), true);
    }
}
