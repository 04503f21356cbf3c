/*
 * Drives the JavaScript bridge of a newly created launcher activity and checks what each call
 * changes on the device: system bar appearance, the notification permission flow and its settings
 * fallback, the package details it reports, how update links are routed, and the fixed push
 * answer. Each test gets its bridge from the activity built in setUp, so bridge calls act on that
 * activity's window, permission requests and started intents.
 */
package com.renbenia.kaoqin;

import static com.renbenia.kaoqin.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private LauncherActivity activity;
    private NativeAppBridge bridge;

    @Before
    public void setUp() throws Exception {
        // WorkManager is made ready for tests before the next step creates the activity.
        TestSupport.startWorkManager();
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        bridge = TestSupport.bridge(activity);
    }

    @Test
    public void systemBarStyleFollowsThePage() {
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        // Before any page has asked for a style, the status bar is transparent and light
        // appearance is off.
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertFalse(bars.isAppearanceLightStatusBars());

        bridge.applySystemBarStyle("{\"statusBarColor\":\"#ffffff\",\"lightStatusBar\":true,\"lightNavigationBar\":true}");
        assertTrue(bars.isAppearanceLightStatusBars());
        assertTrue(bars.isAppearanceLightNavigationBars());

        // Text that is not JSON is still accepted, and the test expects it to turn light status
        // bar appearance back off.
        bridge.applySystemBarStyle("not json");
        assertFalse(bars.isAppearanceLightStatusBars());
    }

    @Test
    public void notificationsAreAskedForEnabledAndDisabled() throws Exception {
        JSONObject status = new JSONObject(bridge.getNotificationStatus());
        // This class does not grant POST_NOTIFICATIONS in setUp, so the status starts as "default"
        // and not enabled.
        assertEquals("default", status.getString("permission"));
        assertFalse(status.getBoolean("enabled"));

        bridge.enableNotifications();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The grant is recorded on the shadow before the activity receives the result, which
        // matches the order the system uses.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        status = new JSONObject(bridge.getNotificationStatus());
        assertEquals("granted", status.getString("permission"));
        assertTrue(status.getBoolean("enabled"));

        // Disabling answers at once with its new status JSON, and enabled is false even though the
        // permission is still granted at this point.
        assertFalse(new JSONObject(bridge.disableNotifications()).getBoolean("enabled"));

        shadowOf(app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission denied, enabling answers "denied" and starts the app's notification
        // settings screen.
        assertEquals("denied", new JSONObject(bridge.enableNotifications()).getString("permission"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // Other activities may have been started earlier, so the queue is read until the settings
        // intent turns up.
        while (settings != null && !Settings.ACTION_APP_NOTIFICATION_SETTINGS.equals(settings.getAction())) {
            settings = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(app().getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void appInfoComesFromThePackage() throws Exception {
        JSONObject info = new JSONObject(bridge.getAppInfo());
        assertEquals("1.0.28", info.getString("versionName"));
        assertEquals(30, info.getLong("versionCode"));
        assertEquals("示例打卡", info.getString("appName"));
        assertEquals("com.renbenia.kaoqin", info.getString("packageName"));
        assertEquals("https://dk.attendance.example/download/files/latest.apk", info.getString("downloadUrl"));
    }

    @Test
    public void updateUrlDownloadsAnApkOrOpensTheBrowser() {
        // The path ends in .apk even though a query string follows it, so the link goes to
        // DownloadManager rather than a browser.
        bridge.openUpdateUrl("https://dk.attendance.example/download/files/app-1.0.29.apk?v=2");
        assertEquals(Uri.parse("https://dk.attendance.example/download/files/app-1.0.29.apk?v=2"),
                shadowOf(LauncherJobsTest.lastDownload(activity)).getUri());

        // A browsable VIEW handler is registered for the absolute form of the link, so the browser
        // intent has an app to resolve to.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://dk.attendance.example/download/")).addCategory(Intent.CATEGORY_BROWSABLE),
                LauncherJobsTest.resolveInfo("browser"));
        // A relative path is resolved against the site host; because it is not an .apk, it is
        // opened in the browser.
        bridge.openUpdateUrl("/download/");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(browser.getAction())) {
            browser = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Uri.parse("https://dk.attendance.example/download/"), browser.getData());
    }

    @Test
    public void pushDebugInfoIsFixed() {
        assertEquals("{\"provider\":\"none\",\"enabled\":false}", bridge.getNativePushDebugInfo());
    }
}
