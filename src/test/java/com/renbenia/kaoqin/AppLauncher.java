package com.renbenia.kaoqin;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command (see README): starts the API stand-in, then the app in Robolectric as Android
 * would (the manifest's Application, then LauncherActivity through create, start and resume), and
 * prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        StubApi.start();
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.web_view));
        System.out.println("Application:          " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Activity:             " + activity.getClass().getName() + " (resumed)");
        System.out.println("WebView loads:        " + webView.getLastLoadedUrl());
        System.out.println("JavaScript interface: YuanyuanAndroid -> "
                + webView.getJavascriptInterface("YuanyuanAndroid").getClass().getName());
        System.out.println("API:                  " + BuildConfig.START_URL);
    }
}
