package com.renbenia.kaoqin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {
    @Test
    public void startLoadsMobileSiteAndRegistersBridge() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        Uri loaded = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("/mobile/", loaded.getPath());
        assertEquals("1.0.28", loaded.getQueryParameter("_appv"));
        assertTrue(shadowOf(webView).getJavascriptInterface("YuanyuanAndroid") instanceof NativeAppBridge);
    }
}
