/*
 * Stores the notification feature's state in one private SharedPreferences file. That state is the
 * auth token, the opt-in switch, whether permission was asked, three ID/key sets used to avoid
 * repeats, and the time a sync was last enqueued. Writes use apply(), so they reach memory at once
 * and disk asynchronously. The set accessors copy on read and write, so callers can change a
 * returned set freely and must save it back with the matching setter.
 */
package com.renbenia.kaoqin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class NotificationPrefs {
    private static final String PREFS_NAME = "yuanyuan_attendance_notifications";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_NOTIFICATIONS_ENABLED = "notifications_enabled";
    private static final String KEY_PERMISSION_ASKED = "notification_permission_asked";
    private static final String KEY_SEEN_SERVER_IDS = "seen_server_ids";
    private static final String KEY_ACKED_REMINDER_KEYS = "acked_reminder_keys";
    private static final String KEY_SCHEDULED_REMINDER_KEYS = "scheduled_reminder_keys";
    private static final String KEY_LAST_SYNC_ENQUEUED_AT = "last_sync_enqueued_at";

    private NotificationPrefs() {
    }

    /**
     * Each accessor reopens the file by name; within a process the framework returns the same
     * cached instance for a name, so this is cheap.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static String getAuthToken(Context context) {
        // An empty string stands for no session; the sync engine skips its work when it reads an
        // empty token.
        return prefs(context).getString(KEY_AUTH_TOKEN, "");
    }

    static void setAuthToken(Context context, String token) {
        // Null is stored as an empty string and other tokens are trimmed, so a whitespace-only
        // token also reads back as empty.
        prefs(context).edit().putString(KEY_AUTH_TOKEN, token == null ? "" : token.trim()).apply();
    }

    static boolean isNotificationsEnabled(Context context) {
        // Defaults to false, so notifications stay off until something enables them.
        return prefs(context).getBoolean(KEY_NOTIFICATIONS_ENABLED, false);
    }

    static void setNotificationsEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    static boolean wasPermissionAsked(Context context) {
        return prefs(context).getBoolean(KEY_PERMISSION_ASKED, false);
    }

    static void setPermissionAsked(Context context, boolean asked) {
        prefs(context).edit().putBoolean(KEY_PERMISSION_ASKED, asked).apply();
    }

    static Set<String> getSeenServerIds(Context context) {
        return getStringSet(context, KEY_SEEN_SERVER_IDS);
    }

    static void setSeenServerIds(Context context, Set<String> ids) {
        putStringSet(context, KEY_SEEN_SERVER_IDS, ids);
    }

    static Set<String> getAckedReminderKeys(Context context) {
        return getStringSet(context, KEY_ACKED_REMINDER_KEYS);
    }

    static void setAckedReminderKeys(Context context, Set<String> keys) {
        putStringSet(context, KEY_ACKED_REMINDER_KEYS, keys);
    }

    static Set<String> getScheduledReminderKeys(Context context) {
        return getStringSet(context, KEY_SCHEDULED_REMINDER_KEYS);
    }

    static void setScheduledReminderKeys(Context context, Set<String> keys) {
        putStringSet(context, KEY_SCHEDULED_REMINDER_KEYS, keys);
    }

    /**
     * Clears only the three de-duplication sets; the token, the opt-in switch and the
     * permission-asked flag are kept.
     */
    static void clearNotificationCaches(Context context) {
        prefs(context).edit()
                .remove(KEY_SEEN_SERVER_IDS)
                .remove(KEY_ACKED_REMINDER_KEYS)
                .remove(KEY_SCHEDULED_REMINDER_KEYS)
                .apply();
    }

    /**
     * Checks the throttle and records the time in one call. Example: with a 900000 ms interval and
     * the last enqueue 600000 ms ago, it returns false and leaves the timestamp unchanged. A zero
     * or negative interval always passes, and a missing timestamp reads as 0, so the first call
     * passes.
     */
    static boolean shouldEnqueueSync(Context context, long minIntervalMs) {
        long now = System.currentTimeMillis();
        long lastEnqueuedAt = prefs(context).getLong(KEY_LAST_SYNC_ENQUEUED_AT, 0L);
        if (minIntervalMs > 0 && now - lastEnqueuedAt < minIntervalMs) {
            return false;
        }
        // The timestamp is written only on the path that returns true, so refused calls do not
        // push the window forward.
        prefs(context).edit().putLong(KEY_LAST_SYNC_ENQUEUED_AT, now).apply();
        return true;
    }

    /**
     * Records the time without any throttle check, for callers that enqueue on their own.
     */
    static void markSyncEnqueued(Context context) {
        prefs(context).edit().putLong(KEY_LAST_SYNC_ENQUEUED_AT, System.currentTimeMillis()).apply();
    }

    static void clearSyncState(Context context) {
        prefs(context).edit().remove(KEY_LAST_SYNC_ENQUEUED_AT).apply();
    }

    private static Set<String> getStringSet(Context context, String key) {
        // The set that SharedPreferences returns must not be modified, so callers get a mutable
        // HashSet copy.
        Set<String> stored = prefs(context).getStringSet(key, Collections.emptySet());
        return new HashSet<>(stored);
    }

    private static void putStringSet(Context context, String key, Set<String> values) {
        // A null input stores an empty set, and storing a fresh copy means later changes to the
        // caller's set do not alias the stored value.
        Set<String> copy = values == null ? new HashSet<>() : new HashSet<>(values);
        prefs(context).edit().putStringSet(key, copy).apply();
    }
}
