/*
 * Exposes methods to JavaScript in a WebView and forwards them to the launcher activity and to the
 * notification classes. Queries answer at once with JSON strings and fall back to fixed JSON when
 * building fails. Actions that touch views are posted to the main thread and return "scheduled" at
 * once, before they run. Notification switches go through NotificationCoordinator, so the bridge
 * keeps no state beyond the activity it was built with.
 */
package com.renbenia.kaoqin;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import androidx.core.content.pm.PackageInfoCompat;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeAppBridge {
    private final LauncherActivity activity;

    NativeAppBridge(LauncherActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String getNotificationStatus() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("supported", true);
            payload.put("enabled", NotificationPrefs.isNotificationsEnabled(activity));
            payload.put("permission", activity.getNotificationPermissionState());
            payload.put("mode", "native_android");
        } catch (JSONException ignored) {
            return "{\"supported\":true,\"enabled\":false,\"permission\":\"default\",\"mode\":\"native_android\"}";
        }
        return payload.toString();
    }

    @JavascriptInterface
    public String getNativePushDebugInfo() {
        return "{\"provider\":\"none\",\"enabled\":false}";
    }

    @JavascriptInterface
    public void syncAuthToken(String token) {
        NotificationCoordinator.updateAuthToken(activity, token);
    }

    @JavascriptInterface
    public void clearAuth() {
        NotificationCoordinator.clearSession(activity);
    }

    @JavascriptInterface
    public void prepareFileChooserSource(String source) {
        activity.prepareNextFileChooserSource(source);
    }

    @JavascriptInterface
    public String openClockMediaPicker(String source) {
        // WebView calls these methods on a background thread, so UI work is posted; the returned
        // "scheduled" does not say whether the picker opened.
        activity.runOnUiThread(() -> activity.openNativeClockMediaPicker(source));
        return "scheduled";
    }

    @JavascriptInterface
    public String openClockMediaPickerWithContext(String source, String clockContext) {
        activity.runOnUiThread(() -> activity.openNativeClockMediaPickerWithContext(source, clockContext));
        return "scheduled";
    }

    @JavascriptInterface
    public String openClockCamera(String source) {
        activity.runOnUiThread(() -> activity.openNativeClockCamera(source));
        return "scheduled";
    }

    @JavascriptInterface
    public String getAppInfo() {
        JSONObject payload = new JSONObject();
        try {
            PackageManager packageManager = activity.getPackageManager();
            PackageInfo packageInfo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageInfo = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.PackageInfoFlags.of(0));
            } else {
                packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            }
            payload.put("platform", "android_native");
            payload.put("versionName", packageInfo.versionName == null ? "" : packageInfo.versionName);
            payload.put("versionCode", PackageInfoCompat.getLongVersionCode(packageInfo));
            payload.put("appName", activity.getString(R.string.launcher_name));
            payload.put("packageName", activity.getPackageName());
            payload.put("downloadUrl", activity.getDefaultUpdateUrl());
        } catch (Exception ignored) {
            try {
                payload.put("platform", "android_native");
                payload.put("versionName", "");
                payload.put("versionCode", 0);
                payload.put("appName", activity.getString(R.string.launcher_name));
                payload.put("packageName", activity.getPackageName());
                payload.put("downloadUrl", activity.getDefaultUpdateUrl());
            } catch (JSONException ignoredAgain) {
                return "{\"platform\":\"android_native\",\"versionName\":\"\",\"versionCode\":0,\"appName\":\"示例打卡\",\"packageName\":\"com.yuanyuanguoji.kaoqin\"}";
            }
        }
        return payload.toString();
    }

    @JavascriptInterface
    public String enableNotifications() {
        if (TextUtils.equals(activity.getNotificationPermissionState(), "granted")) {
            NotificationCoordinator.setNotificationsEnabled(activity, true);
            return getNotificationStatus();
        }
        activity.runOnUiThread(() -> activity.requestNotificationPermissionFromBridge(true));
        return getNotificationStatus();
    }

    @JavascriptInterface
    public String disableNotifications() {
        NotificationCoordinator.setNotificationsEnabled(activity, false);
        return getNotificationStatus();
    }

    @JavascriptInterface
    public String scheduleLocalTestNotification() {
        JSONObject payload = new JSONObject();
        try {
            if (!NotificationHelper.hasPermission(activity)) {
                payload.put("scheduled", false);
                payload.put("message", "安卓系统通知权限未开启");
                return payload.toString();
            }
            ReminderScheduler.scheduleLocalTestNotification(activity, 5);
            payload.put("scheduled", true);
            payload.put("delaySeconds", 5);
            return payload.toString();
        } catch (JSONException ignored) {
            return "{\"scheduled\":false,\"message\":\"本机通知测试失败\"}";
        }
    }

    @JavascriptInterface
    public String openUpdateUrl(String url) {
        activity.runOnUiThread(() -> activity.openUpdateUrl(url));
        return "scheduled";
    }

    @JavascriptInterface
    public void applySystemBarStyle(String payload) {
        try {
            JSONObject data = TextUtils.isEmpty(payload) ? new JSONObject() : new JSONObject(payload);
            String statusBarColor = data.optString("statusBarColor", "");
            String navigationBarColor = data.optString("navigationBarColor", "");
            boolean lightStatusBar = data.optBoolean("lightStatusBar", false);
            boolean lightNavigationBar = data.optBoolean("lightNavigationBar", false);
            activity.runOnUiThread(() -> activity.applySystemBarStyle(
                    statusBarColor,
                    navigationBarColor,
                    lightStatusBar,
                    lightNavigationBar
            ));
        } catch (Exception ignored) {
            activity.runOnUiThread(() -> activity.applySystemBarStyle("", "", false, false));
        }
    }
}
