/*
 * Checks the launcher activity's own jobs outside the bridge. These are which URL it loads for a
 * starting or new intent, how Back walks web history and then asks before closing, and how the
 * WebView's external links, downloads, file chooser requests and geolocation prompts are handled.
 * Each test builds its own activity and reaches the WebView and its clients through Robolectric's
 * shadow. Other apps are faked by registering ResolveInfo entries with the package manager. The
 * two static helpers are also used by the bridge tests.
 */
package com.renbenia.kaoqin;

import static com.renbenia.kaoqin.TestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {
    /**
     * The host the app treats as its own site; a target on any other host is not loaded.
     */
    private static final String SITE = "https://dk.attendance.example";

    @Before
    public void setUp() {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void opensAtTheTargetOfItsIntent() {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(app(), LauncherActivity.class).putExtra(LauncherActivity.EXTRA_TARGET_URL, "/mobile/#/messages/101")).setup();
        Uri loaded = Uri.parse(TestSupport.webView(controller.get()).getLastLoadedUrl());
        // With the query and fragment stripped, the loaded URL is the site's /mobile/ page.
        assertEquals(SITE + "/mobile/", loaded.buildUpon().clearQuery().fragment(null).build().toString());
        // The app version is added as _appv, and the fragment route from the target is kept as it
        // was.
        assertEquals("1.0.28", loaded.getQueryParameter("_appv"));
        assertEquals("/messages/101", loaded.getFragment());

        // A new intent with an absolute target on the same site loads that URL exactly, with no
        // version parameter added.
        controller.newIntent(new Intent().putExtra(LauncherActivity.EXTRA_TARGET_URL, SITE + "/reports/1"));
        assertEquals(SITE + "/reports/1", TestSupport.webView(controller.get()).getLastLoadedUrl());
        controller.newIntent(new Intent().putExtra(LauncherActivity.EXTRA_TARGET_URL, "https://elsewhere.example/reports/1"));
        // A target on another host is not loaded; the app falls back to its start page, with _appv
        // and a _t parameter.
        assertTrue(TestSupport.webView(controller.get()).getLastLoadedUrl().startsWith(SITE + "/mobile/?_appv=1.0.28&_t="));
    }

    @Test
    public void backGoesBackInHistoryThenAsksThenLeaves() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // A phone has been up for a while when the app runs.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        TestSupport.webView(activity).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // While the WebView can go back, Back calls goBack once and does nothing else.
        assertEquals(1, TestSupport.webView(activity).getGoBackInvocations());

        TestSupport.webView(activity).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With no history left, the first Back shows a toast and leaves the activity open.
        assertEquals(activity.getString(R.string.back_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        activity.getOnBackPressedDispatcher().onBackPressed();
        // A press exactly 2000 ms after the toast does not close the activity, so the window ends
        // before 2000 ms. The next press, 1000 ms later and 3000 ms after the first, does close
        // it, so the press at 2000 ms started a new window.
        assertFalse(activity.isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void externalSchemesOpenAnotherAppOrToast() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        Intent dial = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:10086")).addCategory(Intent.CATEGORY_BROWSABLE);
        // A dialer is registered for the BROWSABLE VIEW form of the tel: link, so that intent has
        // an app to resolve to.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(dial, resolveInfo("dialer"));

        // Returning false lets the WebView load the site's pages itself; returning true means the
        // app has taken the URL.
        assertFalse(TestSupport.webView(activity).getWebViewClient().shouldOverrideUrlLoading(webView, SITE + "/mobile/"));
        assertTrue(TestSupport.webView(activity).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:10086"));
        assertEquals(Uri.parse("tel:10086"), shadowOf(activity).getNextStartedActivity().getData());

        // This intent URL names a component inside this app, and the test expects nothing to start
        // and the open-failed toast to show.
        assertTrue(TestSupport.webView(activity).getWebViewClient().shouldOverrideUrlLoading(webView,
                "intent://scan/#Intent;scheme=zxing;component=com.renbenia.kaoqin/.LauncherActivity;end"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.open_link_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsGoToDownloadManagerWithCookiesAndUserAgent() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        CookieManager.getInstance().setCookie(SITE + "/", "sid=abc");
        // The WebView hands the listener the user agent, and the request must carry both that
        // agent and the CookieManager's cookie for the download URL.
        TestSupport.webView(activity).getDownloadListener().onDownloadStart(SITE + "/files/report.pdf", "Agent/1",
                "attachment; filename=report.pdf", "application/pdf", 10);

        DownloadManager.Request request = lastDownload(activity);
        assertEquals(Uri.parse(SITE + "/files/report.pdf"), shadowOf(request).getUri());
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "sid=abc")));
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("User-Agent", "Agent/1")));
        assertEquals(activity.getString(R.string.download_start), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileChooserUsesThePreparedCameraAndHandsBackTheUri() {
        // Registered before the activity is built so that the capture intent resolves.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), resolveInfo("camera"));
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The source has to be prepared before the page opens the chooser; "camera" selects the
        // capture path instead of a content picker.
        TestSupport.bridge(activity).prepareFileChooserSource("camera");
        AtomicReference<Uri[]> chosen = new AtomicReference<>();

        TestSupport.webView(activity).getWebChromeClient().onShowFileChooser(null, chosen::set, params(false, "image/*"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo goes to a FileProvider URI under the app's own authority, which the camera app
        // receives as EXTRA_OUTPUT.
        assertEquals("com.renbenia.kaoqin.fileprovider", output.getAuthority());
        // A camera that writes to EXTRA_OUTPUT may return no data, so the result intent is null
        // here and the prepared URI is handed back instead.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);

        assertArrayEquals(new Uri[]{output}, chosen.get());
    }

    @Test
    public void fileChooserFallsBackToContentAndReturnsEveryPick() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The registered intent has to match the one the app builds in action, category and type,
        // or it will not resolve.
        Intent content = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(content, resolveInfo("files"));
        AtomicReference<Uri[]> chosen = new AtomicReference<>();

        TestSupport.webView(activity).getWebChromeClient().onShowFileChooser(null, chosen::set, params(true, "image/*"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        Uri first = Uri.parse("content://files/1");
        Uri second = Uri.parse("content://files/2");
        ClipData clip = ClipData.newRawUri("picked", first);
        clip.addItem(new ClipData.Item(second));
        // The data URI is also the first clip item, and the answer lists it only once, giving two
        // URIs rather than three.
        Intent result = new Intent().setData(first);
        result.setClipData(clip);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);

        assertArrayEquals(new Uri[]{first, second}, chosen.get());
    }

    @Test
    public void fileChooserWithNothingToOpenAnswersNull() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Seeded with an empty array, so a null value afterwards proves the callback ran and was
        // given null.
        AtomicReference<Uri[]> chosen = new AtomicReference<>(new Uri[0]);
        // No app is registered for video content, so nothing can open; the page is answered with
        // null and a toast is shown.
        TestSupport.webView(activity).getWebChromeClient().onShowFileChooser(null, chosen::set, params(true, "video/*"));
        assertNull(chosen.get());
        assertEquals(activity.getString(R.string.open_link_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void geolocationIsGrantedAtOnceOrAfterAsking() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        WebChromeClient chrome = TestSupport.webView(activity).getWebChromeClient();
        AtomicReference<Boolean> answer = new AtomicReference<>();

        chrome.onGeolocationPermissionsShowPrompt(SITE, (origin, allow, retain) -> answer.set(allow));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Both location permissions are requested, and the page gets no answer until the result
        // comes back.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                request.requestedPermissions);
        assertNull(answer.get());
        // -1 is PERMISSION_DENIED for both entries, so the page is told no and a toast explains
        // why.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1});
        assertFalse(answer.get());
        assertEquals(activity.getString(R.string.location_permission_required), ShadowToast.getTextOfLatestToast());

        // Once coarse location is granted, the next prompt is answered yes at once, without
        // another request.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt(SITE, (origin, allow, retain) -> answer.set(allow));
        assertTrue(answer.get());
    }

    /**
     * Returns the request with the highest id from 0 to 99 that ShadowDownloadManager holds. For
     * example, with requests 1 and 3 enqueued it returns 3. It returns null if there are none, and
     * ids outside that range are not seen.
     */
    static DownloadManager.Request lastDownload(Activity activity) {
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        DownloadManager.Request last = null;
        for (long id = 0; id < 100; id++) {
            last = downloads.getRequest(id) != null ? downloads.getRequest(id) : last;
        }
        return last;
    }

    /**
     * Gives the package manager just enough to resolve an intent to a fake app: the package name
     * and an activity named after the package plus ".Main".
     */
    static ResolveInfo resolveInfo(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    /**
     * A fixed FileChooserParams in which only the mode and the single accept type vary; the title,
     * filename hint and createIntent are null, and capture is off.
     */
    private static WebChromeClient.FileChooserParams params(boolean multiple, String accept) {
        return new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{accept};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        };
    }
}
