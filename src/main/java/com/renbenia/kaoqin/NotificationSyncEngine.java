/*
 * Runs one notification sync pass against the server and reports the result as a SyncStatus.
 * sync() needs the opt-in switch and a stored token. It then makes three GET calls: unread
 * messages, today's tasks and the reminder lead time. New messages are posted once each, tracked
 * through the seen-ID set in NotificationPrefs. Task data goes to ReminderScheduler, and a 401 on
 * either required call clears the session through NotificationCoordinator. Every network call
 * completes before any notification or reminder changes, so a failed fetch leaves local state as
 * it was.
 */
package com.renbenia.kaoqin;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NotificationSyncEngine {
    private static final int DEFAULT_REMINDER_ADVANCE_MINUTES = 10;

    private NotificationSyncEngine() {
    }

    /**
     * The worker retries only on RETRY and treats every other status as finished work.
     */
    enum SyncStatus {
        SUCCESS,
        RETRY,
        SESSION_CLEARED,
        SKIPPED
    }

    /**
     * Static synchronized serializes overlapping passes in one process, so two runs cannot read
     * and write the seen-ID set at the same time.
     */
    static synchronized SyncStatus sync(Context context) {
        Context appContext = context.getApplicationContext();
        String token = NotificationPrefs.getAuthToken(appContext);
        if (!NotificationPrefs.isNotificationsEnabled(appContext) || TextUtils.isEmpty(token)) {
            return SyncStatus.SKIPPED;
        }

        try {
            SyncPayload payload = fetchPayloads(token);
            // A 401 stops the pass before messages or reminders are touched, leaving cleanup to
            // clearSession.
            if (payload.unauthorized) {
                NotificationCoordinator.clearSession(appContext);
                return SyncStatus.SESSION_CLEARED;
            }

            if (payload.notificationList != null) {
                syncServerNotifications(appContext, payload.notificationList);
            }
            // With no task array in the response, every scheduled reminder is cancelled, not kept.
            if (payload.todayTasks != null) {
                ReminderScheduler.resyncTaskReminders(appContext, payload.todayTasks, payload.reminderAdvanceMinutes);
            } else {
                ReminderScheduler.cancelAll(appContext);
            }
            return SyncStatus.SUCCESS;
        } catch (IOException | JSONException ignored) {
            return SyncStatus.RETRY;
        }
    }

    private static SyncPayload fetchPayloads(String token) throws IOException, JSONException {
        SyncPayload payload = new SyncPayload();

        // Only the first page of at most 20 unread messages is read on each pass.
        JSONObject notificationResponse = ApiClient.getJson("/notification/list?status=unread&page_size=20", token);
        if (isUnauthorized(notificationResponse)) {
            payload.unauthorized = true;
            return payload;
        }
        // Accepts the list either nested under data or at the top level; with neither, it stays
        // null and message posting is skipped.
        payload.notificationList = notificationResponse.optJSONObject("data") != null
                ? notificationResponse.optJSONObject("data").optJSONArray("list")
                : notificationResponse.optJSONArray("list");

        JSONObject tasksResponse = ApiClient.getJson("/attendance/today-tasks", token);
        if (isUnauthorized(tasksResponse)) {
            payload.unauthorized = true;
            return payload;
        }
        JSONObject tasksData = tasksResponse.optJSONObject("data");
        payload.todayTasks = tasksData != null ? tasksData.optJSONArray("tasks") : null;

        JSONObject configResponse = ApiClient.getJson("/config/get?key=task_reminder_advance_minutes", token);
        // A config call that fails, returns a nonzero code or has no data keeps the default of 10
        // minutes; a 401 here does not end the session.
        if (!isUnauthorized(configResponse) && configResponse.optInt("code", -1) == 0) {
            JSONObject configData = configResponse.optJSONObject("data");
            if (configData != null) {
                // Negative values clamp to zero, for example -5 becomes 0; a missing value gives
                // 10.
                payload.reminderAdvanceMinutes = Math.max(0, configData.optInt("value", DEFAULT_REMINDER_ADVANCE_MINUTES));
            }
        }

        return payload;
    }

    private static void syncServerNotifications(Context context, JSONArray list) {
        Set<String> seenIds = NotificationPrefs.getSeenServerIds(context);
        List<JSONObject> pending = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) continue;
            // A missing or non-numeric id reads as 0, which becomes "0" and is skipped below.
            String id = String.valueOf(item.optLong("id", 0));
            if (!TextUtils.isEmpty(id) && !"0".equals(id) && !seenIds.contains(id)) {
                pending.add(item);
            }
        }

        // Posting in ascending ID order puts older messages first.
        pending.sort(Comparator.comparingLong(item -> item.optLong("id", 0)));
        for (JSONObject item : pending) {
            long id = item.optLong("id", 0);
            String title = item.optString("title", "系统通知");
            String content = item.optString("content", "");
            String targetUrl = extractTargetUrl(item);
            // Maps the server ID into 100000 to 699999 for non-negative IDs; for example, ID
            // 1234567 gives 100000 + 34567 = 134567.
            int notificationId = 100000 + (int) (id % 600000);
            NotificationHelper.showMessageNotification(context, notificationId, title, content, targetUrl);
            // The ID is marked seen even when show() posted nothing for lack of permission, so
            // that message is not offered again later.
            seenIds.add(String.valueOf(id));
        }

        // Past 300 entries, the kept set is the last 100 IDs of this response plus the 100 highest
        // IDs seen, so recent ones posted earlier stay seen while this page no longer lists them.
        if (seenIds.size() > 300) {
            // Keep storage bounded while preserving a recent window of IDs.
            Set<String> trimmed = new HashSet<>();
            // Takes the ids of at most the last 100 entries of this response.
            int start = Math.max(0, list.length() - 100);
            for (int i = start; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item != null) {
                    trimmed.add(String.valueOf(item.optLong("id", 0)));
                }
            }
            List<String> newestFirst = new ArrayList<>(seenIds);
            // Sorts numerically rather than as text, so "1000" ranks above "999".
            newestFirst.sort(Comparator.comparingLong((String seen) -> Long.parseLong(seen)).reversed());
            // The set has over 300 entries here, so taking the first 100 never runs past its end.
            trimmed.addAll(newestFirst.subList(0, 100));
            seenIds = trimmed;
        }
        NotificationPrefs.setSeenServerIds(context, seenIds);
    }

    /**
     * The click URL may sit in a data object or in data held as a JSON string. For example, data
     * "{\"click_url\":\"/x\"}" gives "/x", while unparsable or missing data gives "/mobile/".
     */
    private static String extractTargetUrl(JSONObject item) {
        Object data = item.opt("data");
        if (data instanceof JSONObject) {
            return ((JSONObject) data).optString("click_url", "/mobile/");
        }
        if (data instanceof String) {
            try {
                return new JSONObject((String) data).optString("click_url", "/mobile/");
            } catch (JSONException ignored) {
                return "/mobile/";
            }
        }
        return "/mobile/";
    }

    private static boolean isUnauthorized(JSONObject response) {
        // Missing fields default to 200 and 0, so a response lacking both counts as authorized.
        return response.optInt("_http_status", 200) == 401 || response.optInt("code", 0) == 401;
    }

    /**
     * Null arrays mean the response carried no such data; the lead time starts at the default and
     * is replaced only by a valid config value.
     */
    private static final class SyncPayload {
        JSONArray notificationList;
        JSONArray todayTasks;
        boolean unauthorized;
        int reminderAdvanceMinutes = DEFAULT_REMINDER_ADVANCE_MINUTES;
    }
}
