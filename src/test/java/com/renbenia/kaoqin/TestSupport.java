package com.renbenia.kaoqin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/** What a phone does around the app in the tests: network, start-up providers, clock, page. */
final class TestSupport {
    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Android installs the manifest's providers before Application.onCreate; Robolectric installs
     * none, so this installs WorkManager's start-up provider, after dropping the instance that an
     * earlier test in this sandbox left in WorkManager's and App Startup's static fields.
     */
    static void startWorkManager() throws ReflectiveOperationException {
        clearStatic(WorkManagerImpl.class, "sDelegatedInstance");
        clearStatic(WorkManagerImpl.class, "sDefaultInstance");
        clearStatic(AppInitializer.class, "sInstance");
        Robolectric.setupContentProvider(InitializationProvider.class, "com.renbenia.kaoqin.androidx-startup");
    }

    private static void clearStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** A validated network, as WorkManager's CONNECTED constraint wants. */
    static void online() {
        ConnectivityManager manager = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Today at the given local time, to the minute. */
    static long todayAt(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    static List<Notification> notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The alarms whose broadcast goes to the given receiver. */
    static List<ScheduledAlarm> alarmsFor(Class<?> receiver) {
        List<ScheduledAlarm> alarms = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && receiver.getName().equals(intent.getComponent().getClassName())) {
                alarms.add(alarm);
            }
        }
        return alarms;
    }

    static NativeAppBridge bridge(LauncherActivity activity) {
        return (NativeAppBridge) shadowOf((WebView) activity.findViewById(R.id.web_view))
                .getJavascriptInterface("YuanyuanAndroid");
    }

    static ShadowWebView webView(LauncherActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view));
    }

    /**
     * Collects the yy-native-clock-media events that the activity sends the page, running the
     * main looper one task at a time, until the complete event arrives.
     */
    static List<JSONObject> clockMediaEvents(LauncherActivity activity) throws Exception {
        ShadowWebView webView = webView(activity);
        List<JSONObject> events = new ArrayList<>();
        String last = webView.getLastEvaluatedJavascript();
        long deadline = System.currentTimeMillis() + 15_000;
        while (events.isEmpty() || !"complete".equals(events.get(events.size() - 1).getString("type"))) {
            assertTrue("timed out waiting for clock media events " + events, System.currentTimeMillis() < deadline);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
                continue;
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
            String script = webView.getLastEvaluatedJavascript();
            if (script != last && script.contains("yy-native-clock-media")) {
                String quoted = script.substring(script.indexOf("JSON.parse(") + 11, script.indexOf(");window.dispatchEvent"));
                events.add(new JSONObject(new JSONArray("[" + quoted + "]").getString(0)));
            }
            last = script;
        }
        return events;
    }
}
