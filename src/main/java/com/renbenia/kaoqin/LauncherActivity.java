/*
 * Hosts a remote web app in a full-screen WebView and supplies the native services its pages need:
 * page geolocation permission, file choosing and camera capture for file inputs, downloads,
 * external links, notification permission, update links and system-bar insets. A second media
 * path, entered through package-private methods such as openNativeClockMediaPicker, keeps a source
 * and optional JSON context in volatile pending fields. It then checks runtime permissions,
 * launches a camera or picker activity, and turns the returned URIs into items that carry time and
 * geofence warnings. Those items upload one by one on a background thread, and each stage reaches
 * the page as a window CustomEvent built from a JSON detail. After each page load the activity
 * copies the page's stored token into NotificationCoordinator and writes the safe-area insets into
 * CSS variables. Every activity result launcher is registered in onCreate, before the first page
 * load or state restore.
 */
package com.renbenia.kaoqin;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state lives in fields because system callbacks (result launchers, WebView clients) return
 * later. The pending fields carry the context of a request until its result arrives.
 */
public class LauncherActivity extends AppCompatActivity {
    /**
     * Intent extra naming the page to open. resolveInitialUrl accepts an absolute URL on the base
     * site or a path, and falls back to the base mobile page otherwise.
     */
    public static final String EXTRA_TARGET_URL = "extra_target_url";

    /**
     * Either entry being granted counts as location access, both in hasLocationPermission and in
     * the permission result handler.
     */
    private static final String[] LOCATION_PERMISSIONS = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * These three names are the only non-empty values normalizeFileChooserSource returns; any
     * other input becomes an empty string.
     */
    private static final String MEDIA_SOURCE_CAMERA = "camera";
    private static final String MEDIA_SOURCE_ALBUM = "album";
    private static final String MEDIA_SOURCE_VIDEO = "video";
    /**
     * How long a source set by prepareNextFileChooserSource stays usable. A chooser opened 6000 ms
     * after preparation ignores it and falls back to the page's accept types.
     */
    private static final long FILE_CHOOSER_SOURCE_TTL_MS = 5000L;

    private WebView webView;
    private ProgressBar progressBar;
    private View appRoot;
    /**
     * The WebView's pending file chooser callback. It is answered once, with the chosen URIs or
     * null, and then cleared; a new chooser request first answers any older one with null.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private ActivityResultLauncher<Intent> fileChooserLauncher;
    private ActivityResultLauncher<Intent> nativeClockMediaLauncher;
    private ActivityResultLauncher<String[]> locationPermissionLauncher;
    private ActivityResultLauncher<String[]> nativeClockMediaPermissionLauncher;
    private ActivityResultLauncher<String> notificationPermissionLauncher;
    private GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingGeoOrigin;
    /**
     * Content URI of the file a capture intent writes to. It serves as the result when the capture
     * activity returns OK without data, and it is reset after every chooser or media result.
     */
    private Uri currentCameraUri;
    /**
     * elapsedRealtime of the last back press that only showed the exit toast; 0 until the first
     * such press.
     */
    private long lastBackPressedAt;
    /**
     * Latest top and bottom insets in pixels, combined from status bar, navigation bar and cutout.
     * They are resent to the page on each load and each resume.
     */
    private int currentSafeTopInsetPx;
    private int currentSafeBottomInsetPx;
    /**
     * Volatile so that a value written on one thread is seen on another. An empty string means no
     * source is pending.
     */
    private volatile String pendingFileChooserSource = "";
    private volatile String pendingNativeClockMediaSource = "";
    private volatile String pendingNativeClockCameraLocationName = "";
    /**
     * NaN marks a coordinate as absent; launchNativeClockMediaFlow passes only finite values as
     * extras.
     */
    private volatile double pendingNativeClockCameraLatitude = Double.NaN;
    private volatile double pendingNativeClockCameraLongitude = Double.NaN;
    /**
     * Task date and window bounds as text; isMediaCaptureOutsideTaskWindow skips its check while
     * any of them is empty.
     */
    private volatile String pendingNativeClockTaskDate = "";
    private volatile String pendingNativeClockWindowStart = "";
    private volatile String pendingNativeClockWindowEnd = "";
    /**
     * Geofence context. getMediaDistanceMeters needs all three values finite and the radius above
     * zero before it measures anything.
     */
    private volatile double pendingNativeClockHotelLatitude = Double.NaN;
    private volatile double pendingNativeClockHotelLongitude = Double.NaN;
    private volatile double pendingNativeClockGeoFenceRadius = Double.NaN;
    /**
     * elapsedRealtime at preparation; 0 means nothing is prepared.
     */
    private volatile long pendingFileChooserPreparedAt;
    /**
     * Set when the page asks for notification permission with enabling requested. onResume uses it
     * to enable notifications once the user comes back from system settings with permission
     * granted.
     */
    private boolean enableNotificationsAfterPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets content draw behind the system bars. The page learns the bar sizes from the
        // safe-area CSS variables instead of from view padding.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_launcher);

        appRoot = findViewById(R.id.app_root);
        webView = findViewById(R.id.web_view);
        progressBar = findViewById(R.id.page_progress);
        // The mask drops the alpha byte, so each resource color becomes #RRGGBB text; for example
        // 0xFF112233 gives #112233. Both icon appearances start as not light (false).
        applySystemBarStyle(
            String.format("#%06X", ContextCompat.getColor(this, R.color.system_bar_login_top) & 0xffffff),
            String.format("#%06X", 0xffffff & ContextCompat.getColor(this, R.color.system_bar_login_bottom)),
            false,
            false
        );

        // Result launchers must be registered before the activity reaches STARTED. This call
        // therefore runs ahead of anything that could launch one, including the first-launch
        // notification request below.
        initLaunchers();
        initWebView();
        initBackPressHandler();
        initWindowInsetsHandling();
        // On a first run on API 33 and later, this may already launch the notification permission
        // request.
        maybeRequestNotificationPermissionOnFirstLaunch();

        // A recreated activity restores the WebView's history instead of loading the start URL
        // again.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(resolveInitialUrl(getIntent()));
        }
    }

    private void initLaunchers() {
        fileChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancel or any other non-OK result leaves uris null, which the WebView treats
                // as no file chosen.
                Uri[] uris = null;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    // Picker results carry data or clip data. A capture intent given EXTRA_OUTPUT
                    // may return neither, so the temporary file URI stands in.
                    if (data != null && (data.getData() != null || data.getClipData() != null)) {
                        uris = collectUris(data);
                    } else if (currentCameraUri != null) {
                        uris = new Uri[]{currentCameraUri};
                    }
                }
                // Answering and then clearing the callback lets the next file input open a
                // chooser.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(uris);
                    filePathCallback = null;
                }
                currentCameraUri = null;
            }
        );

        nativeClockMediaLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Read and cleared before anything else, so a later request starts without this
                // source.
                String source = pendingNativeClockMediaSource;
                pendingNativeClockMediaSource = "";
                Uri[] uris = null;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null && (data.getData() != null || data.getClipData() != null)) {
                        uris = collectUris(data);
                    } else if (currentCameraUri != null) {
                        uris = new Uri[]{currentCameraUri};
                    }
                }
                // The capture URI is dropped here as well, so a stale file URI cannot serve as the
                // result of a later flow.
                currentCameraUri = null;
                handleNativeClockMediaResult(source, uris);
                // The context payload is cleared only after handleNativeClockMediaResult has built
                // the items, because the warning checks read the task window and geofence values
                // synchronously.
                clearPendingNativeClockMediaContextPayload();
            }
        );

        locationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            this::handleLocationPermissionResult
        );

        // The handler for this launcher ignores the result map and checks the permissions again
        // itself.
        nativeClockMediaPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            this::handleNativeClockMediaPermissionResult
        );

        notificationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
                // Marks the prompt as shown whatever the answer, so later requests from the page
                // open system settings instead.
                NotificationPrefs.setPermissionAsked(this, true);
                if (granted) {
                    NotificationCoordinator.setNotificationsEnabled(this, true);
                }
                // The flag is cleared after a dialog answer because onResume only needs it for the
                // settings route.
                enableNotificationsAfterPermission = false;
            }
        );
    }

    private void initWebView() {
        webView.setVerticalScrollBarEnabled(false);
        webView.setWebViewClient(new AppWebViewClient());
        webView.setWebChromeClient(new AppWebChromeClient());
        webView.setDownloadListener(this::handleDownload);

        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are needed by the page and by the localStorage token read in
        // syncNativeSessionFromWebView.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // No-cache mode together with clearCache(true) below makes each launch refetch page
        // resources from the network, including files cached on disk.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // Geolocation requests from pages reach
        // AppWebChromeClient.onGeolocationPermissionsShowPrompt.
        settings.setGeolocationEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // With multiple windows turned off, window-opening scripts load into this same WebView.
        settings.setSupportMultipleWindows(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Appends BuildConfig.USER_AGENT_SUFFIX to the default agent. openUpdateUrl also sends
        // this extended string with APK downloads.
        settings.setUserAgentString(settings.getUserAgentString() + " " + BuildConfig.USER_AGENT_SUFFIX);
        // Pages loaded over HTTPS cannot load HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Third-party cookies are accepted for this WebView only; cookie acceptance in general is
        // turned on for the process-wide CookieManager.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        CookieManager.getInstance().setAcceptCookie(true);
        // Exposes a NativeAppBridge that holds this activity to scripts of pages loaded in this
        // WebView, under a fixed global name.
        webView.addJavascriptInterface(new NativeAppBridge(this), "YuanyuanAndroid");
        webView.clearCache(true);
    }

    private void initWindowInsetsHandling() {
        ViewCompat.setOnApplyWindowInsetsListener(appRoot, (view, insets) -> {
            // Taking the union of the three inset types means a cutout taller than the status bar
            // still sets the top value.
            Insets safeInsets = insets.getInsets(
                WindowInsetsCompat.Type.statusBars()
                    | WindowInsetsCompat.Type.navigationBars()
                    | WindowInsetsCompat.Type.displayCutout()
            );
            currentSafeTopInsetPx = safeInsets.top;
            currentSafeBottomInsetPx = safeInsets.bottom;
            syncSafeAreaInsetsToWebView();
            // Returning the insets unconsumed leaves them available to child views.
            return insets;
        });
        // Forces a first dispatch so the values exist before the first page finishes loading.
        ViewCompat.requestApplyInsets(appRoot);
    }

    private void initBackPressHandler() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Web history is walked back first. The exit confirmation starts only when no
                // history is left.
                if (webView.canGoBack()) {
                    webView.goBack();
                    return;
                }

                // A second back press within the interval leaves the app
                long now = SystemClock.elapsedRealtime();
                if (now - lastBackPressedAt < 1600L) {
                    // Disabling this callback before dispatching again hands the press to the next
                    // handler, which is the default finish behaviour. If the callback stayed
                    // enabled, the dispatch would come straight back here.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    return;
                }

                // A press more than 1600 ms after the previous one starts a new interval and only
                // shows the toast.
                lastBackPressedAt = now;
                showToast(getString(R.string.back_to_exit));
            }
        });
    }

    /**
     * Clip data, used for multi-select, takes priority over the single data URI. Null items are
     * skipped, and an empty list becomes null, so callers see the same value as for a cancel.
     */
    private Uri[] collectUris(Intent data) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (data.getClipData() != null) {
            for (int index = 0; index < data.getClipData().getItemCount(); index++) {
                Uri item = data.getClipData().getItemAt(index).getUri();
                if (item != null) {
                    uris.add(item);
                }
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris.isEmpty() ? null : uris.toArray(new Uri[0]);
    }

    /**
     * One granted entry in the map is enough. The stored page callback gets that answer with
     * retain set to false, so the page's next request asks again.
     */
    private void handleLocationPermissionResult(Map<String, Boolean> result) {
        boolean granted = false;
        for (String permission : LOCATION_PERMISSIONS) {
            if (Boolean.TRUE.equals(result.get(permission))) {
                granted = true;
                break;
            }
        }

        if (pendingGeoCallback != null) {
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
        }

        if (!granted) {
            showToast(getString(R.string.location_permission_required));
        }

        // Cleared after each answer, so a later result cannot reach an old callback.
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    private boolean hasLocationPermission() {
        for (String permission : LOCATION_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the origin and callback until handleLocationPermissionResult answers them. A second
     * request before that result overwrites the first pair.
     */
    private void requestLocationPermission(String origin, GeolocationPermissions.Callback callback) {
        pendingGeoOrigin = origin;
        pendingGeoCallback = callback;
        locationPermissionLauncher.launch(LOCATION_PERMISSIONS);
    }

    /**
     * The map is ignored in favour of a fresh check, so on API 34 a grant of only user-selected
     * media also counts. An empty pending source means no media request is waiting, and the result
     * is dropped.
     */
    private void handleNativeClockMediaPermissionResult(Map<String, Boolean> result) {
        String source = pendingNativeClockMediaSource;
        if (TextUtils.isEmpty(source)) {
            return;
        }

        boolean granted = hasNativeClockMediaPermission(source);
        if (!granted) {
            // On denial the pending source is cleared. Any context payload stays until the next
            // apply call, which clears it before storing new values.
            pendingNativeClockMediaSource = "";
            String message = MEDIA_SOURCE_CAMERA.equals(source)
                ? getString(R.string.camera_permission_required)
                : getString(R.string.media_permission_required);
            showToast(message);
            return;
        }

        launchNativeClockMediaFlow(source);
    }

    /**
     * Maps each source to its read permission check; an unknown source reports false.
     */
    private boolean hasNativeClockMediaPermission(String source) {
        String normalizedSource = normalizeFileChooserSource(source);
        if (MEDIA_SOURCE_CAMERA.equals(normalizedSource)) {
            return hasPermissionGranted(Manifest.permission.CAMERA);
        }
        if (MEDIA_SOURCE_ALBUM.equals(normalizedSource)) {
            return hasImageLibraryPermission();
        }
        if (MEDIA_SOURCE_VIDEO.equals(normalizedSource)) {
            return hasVideoLibraryPermission();
        }
        return false;
    }

    /**
     * API 34 and later accept full image access or partial user-selected access. API 33 needs
     * READ_MEDIA_IMAGES, and earlier versions need READ_EXTERNAL_STORAGE.
     */
    private boolean hasImageLibraryPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return hasPermissionGranted(Manifest.permission.READ_MEDIA_IMAGES)
                || hasPermissionGranted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return hasPermissionGranted(Manifest.permission.READ_MEDIA_IMAGES);
        }
        return hasPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Same version ladder as the image check, using the video permissions.
     */
    private boolean hasVideoLibraryPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return hasPermissionGranted(Manifest.permission.READ_MEDIA_VIDEO)
                || hasPermissionGranted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return hasPermissionGranted(Manifest.permission.READ_MEDIA_VIDEO);
        }
        return hasPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private boolean hasPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Camera asks only for CAMERA, and any non-video library source, album included, asks for
     * image permissions. These arrays match what the has...Permission checks accept, so a full
     * grant passes the later check.
     */
    private String[] getNativeClockMediaPermissions(String source) {
        String normalizedSource = normalizeFileChooserSource(source);
        if (MEDIA_SOURCE_CAMERA.equals(normalizedSource)) {
            return new String[]{Manifest.permission.CAMERA};
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (MEDIA_SOURCE_VIDEO.equals(normalizedSource)) {
                return new String[]{
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                };
            }
            return new String[]{
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            };
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (MEDIA_SOURCE_VIDEO.equals(normalizedSource)) {
                return new String[]{Manifest.permission.READ_MEDIA_VIDEO};
            }
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /**
     * Makes both system bars transparent and turns off contrast scrims on API 29 and later. The
     * flags choose dark icons (light appearance true) or light icons for each bar.
     */
    void applySystemBarStyle(String topColor, String bottomColor, boolean lightStatusBars, boolean lightNavigationBars) {
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        if (controller != null) {
            controller.setAppearanceLightStatusBars(lightStatusBars);
            controller.setAppearanceLightNavigationBars(lightNavigationBars);
        }
    }

    /**
     * Copies the inset values and queues a script on the view's message queue that writes them as
     * --safe-top and --safe-bottom on the document root; any script error is swallowed. Each new
     * document starts without these properties, so page finish and resume call this again.
     */
    private void syncSafeAreaInsetsToWebView() {
        if (webView == null) {
            return;
        }
        final int safeTopPx = currentSafeTopInsetPx;
        final int safeBottomPx = currentSafeBottomInsetPx;
        webView.post(() -> webView.evaluateJavascript(
            "(function(){try{"
                + "document.documentElement.style.setProperty('--safe-top','" + safeTopPx + "px');"
                + "document.documentElement.style.setProperty('--safe-bottom','" + safeBottomPx + "px');"
            + "}catch(e){}})();", null));
    }

    private int parseColorOrDefault(String colorText, int fallbackColor) {
        String safeColorText = colorText == null ? "" : colorText.trim();
        if (TextUtils.isEmpty(safeColorText)) {
            return fallbackColor;
        }
        try {
            return Color.parseColor(safeColorText);
        } catch (IllegalArgumentException ignored) {
            return fallbackColor;
        }
    }

    /**
     * Queues the file with the system DownloadManager into the public Downloads folder, under the
     * name guessed from the URL, Content-Disposition and MIME type. It forwards the WebView's
     * cookies for that URL and the user agent. Any exception while building or queueing, or a
     * missing service, falls through to opening the URL in another app.
     */
    private void handleDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            String cookies = CookieManager.getInstance().getCookie(url);
            request.setTitle(fileName);
            request.setDescription(getString(R.string.download_start));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            if (cookies != null && !cookies.isEmpty()) {
                request.addRequestHeader("Cookie", cookies);
            }
            if (userAgent != null && !userAgent.isEmpty()) {
                request.addRequestHeader("User-Agent", userAgent);
            }
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (manager != null) {
                manager.enqueue(request);
                showToast(getString(R.string.download_start));
                return;
            }
        } catch (Exception ignored) {
        }

        // Reached only when the DownloadManager path did not return.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException exception) {
            showToast(getString(R.string.download_failed));
        }
    }

    /**
     * The file name is the prefix, a local yyyyMMdd_HHmmss timestamp, an underscore, a random part
     * chosen by File.createTempFile, and the suffix. It goes in the external cache directory, or
     * in the internal cache when external storage is unavailable.
     */
    private File createTempMediaFile(String prefix, String suffix) throws IOException {
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File directory = getExternalCacheDir();
        if (directory == null) {
            directory = getCacheDir();
        }
        return File.createTempFile(prefix + timestamp + "_", suffix, directory);
    }

    private File createTempImageFile() throws IOException {
        return createTempMediaFile("YY_IMG_", ".jpg");
    }

    private File createTempVideoFile() throws IOException {
        return createTempMediaFile("YY_VIDEO_", ".mp4");
    }

    /**
     * Returns null, after a toast, when the file cannot be created; it also returns null when no
     * camera app resolves the capture action.
     */
    private Intent createCameraIntent() {
        try {
            File imageFile = createTempImageFile();
            return createCaptureIntent(MediaStore.ACTION_IMAGE_CAPTURE, imageFile);
        } catch (IOException exception) {
            currentCameraUri = null;
            showToast(getString(R.string.camera_failed));
            return null;
        }
    }

    private Intent createVideoCaptureIntent() {
        try {
            File videoFile = createTempVideoFile();
            return createCaptureIntent(MediaStore.ACTION_VIDEO_CAPTURE, videoFile);
        } catch (IOException exception) {
            currentCameraUri = null;
            showToast(getString(R.string.camera_failed));
            return null;
        }
    }

    /**
     * The action is resolved first, so no URI is recorded when nothing can handle it. The
     * FileProvider URI goes in EXTRA_OUTPUT, and the read and write grant flags let the capture
     * app write into this app's cache file.
     */
    private Intent createCaptureIntent(String action, File outputFile) {
        Intent intent = new Intent(action);
        if (intent.resolveActivity(getPackageManager()) == null) {
            return null;
        }
        currentCameraUri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), outputFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, currentCameraUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /**
     * An unknown source shows a toast and stops. The source is stored before the permission check
     * because handleNativeClockMediaPermissionResult reads it back to continue the flow after the
     * system dialog.
     */
    void openNativeClockMediaPicker(String source) {
        String normalizedSource = normalizeFileChooserSource(source);
        if (TextUtils.isEmpty(normalizedSource)) {
            showToast(getString(R.string.picker_open_failed));
            return;
        }

        pendingNativeClockMediaSource = normalizedSource;
        if (!hasNativeClockMediaPermission(normalizedSource)) {
            nativeClockMediaPermissionLauncher.launch(getNativeClockMediaPermissions(normalizedSource));
            return;
        }

        launchNativeClockMediaFlow(normalizedSource);
    }

    /**
     * Order matters here: the context must be stored before the picker opens, because the warnings
     * computed on its result read it.
     */
    void openNativeClockMediaPickerWithContext(String source, String payloadJson) {
        applyPendingNativeClockMediaContextPayload(payloadJson);
        openNativeClockMediaPicker(source);
    }

    /**
     * Stores the watermark location values, then sends the camera source through the same
     * permission path.
     */
    void openNativeClockCamera(String payloadJson) {
        applyPendingNativeClockCameraPayload(payloadJson);
        openNativeClockMediaPicker(MEDIA_SOURCE_CAMERA);
    }

    /**
     * Camera goes to CameraCaptureActivity with the watermark name and any finite coordinates.
     * Album and video go to MediaPickerActivity with the source as an extra.
     */
    private void launchNativeClockMediaFlow(String source) {
        String normalizedSource = normalizeFileChooserSource(source);
        Intent intent = MEDIA_SOURCE_CAMERA.equals(normalizedSource)
            ? new Intent(this, CameraCaptureActivity.class)
            : new Intent(this, MediaPickerActivity.class);
        if (MEDIA_SOURCE_CAMERA.equals(normalizedSource)) {
            intent.putExtra(CameraCaptureActivity.EXTRA_WATERMARK_LOCATION_NAME, pendingNativeClockCameraLocationName);
            if (Double.isFinite(pendingNativeClockCameraLatitude)) {
                intent.putExtra(CameraCaptureActivity.EXTRA_WATERMARK_LATITUDE, pendingNativeClockCameraLatitude);
            }
            if (Double.isFinite(pendingNativeClockCameraLongitude)) {
                intent.putExtra(CameraCaptureActivity.EXTRA_WATERMARK_LONGITUDE, pendingNativeClockCameraLongitude);
            }
            // The camera payload is cleared once copied into the extras, so it applies to one
            // capture only.
            clearPendingNativeClockCameraPayload();
        } else {
            intent.putExtra(MediaPickerActivity.EXTRA_SOURCE, normalizedSource);
        }
        try {
            nativeClockMediaLauncher.launch(intent);
        } catch (ActivityNotFoundException exception) {
            // On a launch failure the pending source and the context are cleared, so the next
            // request starts fresh.
            pendingNativeClockMediaSource = "";
            clearPendingNativeClockMediaContextPayload();
            showToast(getString(R.string.picker_open_failed));
        }
    }

    /**
     * Records a source for the next web file chooser together with the time it was set. An unknown
     * source stores an empty string, which later means no preference.
     */
    void prepareNextFileChooserSource(String source) {
        pendingFileChooserSource = normalizeFileChooserSource(source);
        pendingFileChooserPreparedAt = SystemClock.elapsedRealtime();
    }

    /**
     * Single use: the stored values are cleared before any check, so an expired source cannot
     * apply to a later chooser. For example, a source prepared at 10,000 ms and consumed at 14,000
     * ms is returned, while one consumed at 16,000 ms gives an empty string.
     */
    private String consumePreparedFileChooserSource() {
        String source = pendingFileChooserSource;
        long preparedAt = pendingFileChooserPreparedAt;
        pendingFileChooserSource = "";
        pendingFileChooserPreparedAt = 0L;
        if (TextUtils.isEmpty(source)) {
            return "";
        }
        if (preparedAt <= 0L || SystemClock.elapsedRealtime() - preparedAt > FILE_CHOOSER_SOURCE_TTL_MS) {
            return "";
        }
        return source;
    }

    /**
     * Clears first, so values from an earlier call cannot leak into this one. Missing, null or
     * non-numeric coordinates become NaN, and a text that fails to parse as a whole leaves
     * everything cleared.
     */
    private void applyPendingNativeClockCameraPayload(String payloadJson) {
        clearPendingNativeClockCameraPayload();
        if (TextUtils.isEmpty(payloadJson)) {
            return;
        }
        try {
            JSONObject payload = new JSONObject(payloadJson);
            pendingNativeClockCameraLocationName = payload.optString("locationName", "").trim();
            pendingNativeClockCameraLatitude = extractFiniteDouble(payload, "latitude");
            pendingNativeClockCameraLongitude = extractFiniteDouble(payload, "longitude");
        } catch (JSONException ignored) {
            clearPendingNativeClockCameraPayload();
        }
    }

    private void clearPendingNativeClockCameraPayload() {
        pendingNativeClockCameraLocationName = "";
        pendingNativeClockCameraLatitude = Double.NaN;
        pendingNativeClockCameraLongitude = Double.NaN;
    }

    /**
     * Same pattern as the camera payload for the task date, window bounds, hotel coordinates and
     * fence radius. A partial parse followed by an exception is undone by the clear in the catch.
     */
    private void applyPendingNativeClockMediaContextPayload(String payloadJson) {
        clearPendingNativeClockMediaContextPayload();
        if (TextUtils.isEmpty(payloadJson)) {
            return;
        }
        try {
            JSONObject payload = new JSONObject(payloadJson);
            pendingNativeClockTaskDate = payload.optString("taskDate", "").trim();
            pendingNativeClockWindowStart = payload.optString("windowStart", "").trim();
            pendingNativeClockWindowEnd = payload.optString("windowEnd", "").trim();
            pendingNativeClockHotelLatitude = extractFiniteDouble(payload, "hotelLatitude");
            pendingNativeClockHotelLongitude = extractFiniteDouble(payload, "hotelLongitude");
            pendingNativeClockGeoFenceRadius = extractFiniteDouble(payload, "geoFenceRadius");
        } catch (JSONException ignored) {
            clearPendingNativeClockMediaContextPayload();
        }
    }

    private void clearPendingNativeClockMediaContextPayload() {
        pendingNativeClockTaskDate = "";
        pendingNativeClockWindowStart = "";
        pendingNativeClockWindowEnd = "";
        pendingNativeClockHotelLatitude = Double.NaN;
        pendingNativeClockHotelLongitude = Double.NaN;
        pendingNativeClockGeoFenceRadius = Double.NaN;
    }

    /**
     * Returns NaN for a missing key, a JSON null, a value optDouble cannot read as a number, or an
     * infinite value, so callers can test with Double.isFinite alone.
     */
    private double extractFiniteDouble(JSONObject payload, String key) {
        if (payload == null || TextUtils.isEmpty(key) || !payload.has(key) || payload.isNull(key)) {
            return Double.NaN;
        }
        double value = payload.optDouble(key, Double.NaN);
        return Double.isFinite(value) ? value : Double.NaN;
    }

    /**
     * Trims and lower-cases with the root locale, so " Camera " maps to "camera" and any other
     * text maps to "".
     */
    private String normalizeFileChooserSource(String source) {
        String normalizedSource = source == null ? "" : source.trim().toLowerCase(Locale.ROOT);
        if (MEDIA_SOURCE_CAMERA.equals(normalizedSource)) {
            return MEDIA_SOURCE_CAMERA;
        }
        if (MEDIA_SOURCE_ALBUM.equals(normalizedSource)) {
            return MEDIA_SOURCE_ALBUM;
        }
        if (MEDIA_SOURCE_VIDEO.equals(normalizedSource)) {
            return MEDIA_SOURCE_VIDEO;
        }
        return "";
    }

    /**
     * A null or empty result (a cancel) does nothing. Items whose URI is null are dropped; if none
     * remain, a toast says no uploadable file was read. Otherwise the page first gets a begin
     * event listing every item, and then the upload starts.
     */
    private void handleNativeClockMediaResult(String source, Uri[] uris) {
        if (uris == null || uris.length == 0) {
            return;
        }

        ArrayList<SelectedMediaItem> items = new ArrayList<>();
        for (int index = 0; index < uris.length; index++) {
            SelectedMediaItem item = buildSelectedMediaItem(uris[index], source, index);
            if (item != null) {
                items.add(item);
            }
        }

        if (items.isEmpty()) {
            showToast("未读取到可上传的文件");
            return;
        }

        dispatchNativeClockMediaBegin(items);
        uploadNativeClockMedia(items);
    }

    /**
     * Runs on the main thread. The MIME type comes from the resolver and the display name and size
     * from OpenableColumns; a failed query leaves the defaults.
     */
    private SelectedMediaItem buildSelectedMediaItem(Uri uri, String source, int index) {
        if (uri == null) {
            return null;
        }

        ContentResolver resolver = getContentResolver();
        String mimeType = java.util.Objects.toString(resolver.getType(uri), "").trim();
        String name = "";
        long size = 0L;

        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex >= 0) {
                    name = java.util.Objects.toString(cursor.getString(nameIndex), "").trim();
                }
                // A size the provider does not report stays 0.
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    size = cursor.getLong(sizeIndex);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The fallback name is the URI's last path segment, or "media_" plus the current millis
        // when that is empty.
        if (TextUtils.isEmpty(name)) {
            String segment = uri.getLastPathSegment();
            name = TextUtils.isEmpty(segment) ? ("media_" + System.currentTimeMillis()) : segment;
        }

        // Without a resolver type the source decides: video gives video/mp4, and camera or album
        // give image/jpeg.
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = MEDIA_SOURCE_VIDEO.equals(source) ? "video/mp4" : "image/jpeg";
        }

        // Either a video MIME type or a video-like extension marks the item as video. For example,
        // MIME application/octet-stream with the name clip.MOV lower-cases to clip.mov and becomes
        // video.
        String type = mimeType.startsWith("video/") || name.toLowerCase(Locale.ROOT).endsWith(".mp4")
            || name.toLowerCase(Locale.ROOT).endsWith(".mov")
            || name.toLowerCase(Locale.ROOT).endsWith(".m4v")
            || name.toLowerCase(Locale.ROOT).endsWith(".webm")
            || name.toLowerCase(Locale.ROOT).endsWith(".3gp")
            ? "video"
            : "image";

        // The millis, the index and a hash of the URI text keep ids distinct within one batch;
        // every later event about this item carries this id.
        String id = "native_" + System.currentTimeMillis() + "_" + index + "_" + Integer.toHexString(uri.toString().hashCode());
        MediaWarningDecision warningDecision = buildMediaWarningDecision(uri, source, type, name);
        return new SelectedMediaItem(id, uri, name, mimeType, type, size, warningDecision.warningText, warningDecision.warningDetail);
    }

    /**
     * Camera results get no warning. For picked media, a warning appears when the capture time
     * lies outside the task window or the position lies farther than the fence radius from the
     * stored hotel coordinates. A missing time, position or context makes that check pass, and the
     * detail parts are joined with a full-width semicolon.
     */
    private MediaWarningDecision buildMediaWarningDecision(Uri uri, String source, String type, String name) {
        String normalizedSource = normalizeFileChooserSource(source);
        if (MEDIA_SOURCE_CAMERA.equals(normalizedSource) || uri == null) {
            return new MediaWarningDecision("", "");
        }

        SelectedMediaMetadata metadata = extractSelectedMediaMetadata(uri, type);
        boolean outsideTime = isMediaCaptureOutsideTaskWindow(metadata.capturedAtMs);
        Integer distanceMeters = getMediaDistanceMeters(metadata.latitude, metadata.longitude);
        boolean outsideFence = distanceMeters != null
            && Double.isFinite(pendingNativeClockGeoFenceRadius)
            && pendingNativeClockGeoFenceRadius > 0
            && distanceMeters > pendingNativeClockGeoFenceRadius;

        if (!outsideTime && !outsideFence) {
            return new MediaWarningDecision("", "");
        }

        ArrayList<String> detailParts = new ArrayList<>();
        if (outsideTime) {
            detailParts.add("拍摄时间超出当前任务时段");
        }
        if (outsideFence) {
            detailParts.add(distanceMeters == null
                ? "拍摄地点超出打卡围栏"
                : "拍摄地点超出打卡围栏（约" + distanceMeters + "米）");
        }
        return new MediaWarningDecision(
            MEDIA_SOURCE_VIDEO.equals(type) ? "该视频时间/位置存疑" : "该照片时间/位置存疑",
            TextUtils.join("；", detailParts)
        );
    }

    /**
     * Videos are read from container metadata; every other type goes through EXIF.
     */
    private SelectedMediaMetadata extractSelectedMediaMetadata(Uri uri, String type) {
        if (uri == null) {
            return new SelectedMediaMetadata();
        }
        return MEDIA_SOURCE_VIDEO.equals(type)
            ? extractVideoMetadata(uri)
            : extractImageMetadata(uri);
    }

    /**
     * Starts with the MediaStore timestamp, then prefers the first non-blank EXIF date among
     * original, digitized and plain DateTime when it parses. EXIF GPS fills latitude and
     * longitude, and any read failure keeps whatever was found so far.
     */
    private SelectedMediaMetadata extractImageMetadata(Uri uri) {
        SelectedMediaMetadata metadata = new SelectedMediaMetadata();
        metadata.capturedAtMs = queryMediaTimestamp(uri, false);

        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            if (inputStream == null) {
                return metadata;
            }
            ExifInterface exif = new ExifInterface(inputStream);
            long exifCapturedAtMs = parseExifDateMillis(firstNonEmpty(
                exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL),
                exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED),
                exif.getAttribute(ExifInterface.TAG_DATETIME)
            ));
            if (exifCapturedAtMs > 0) {
                metadata.capturedAtMs = exifCapturedAtMs;
            }
            float[] latLong = new float[2];
            if (exif.getLatLong(latLong)) {
                metadata.latitude = latLong[0];
                metadata.longitude = latLong[1];
            }
        } catch (Exception ignored) {
        }

        return metadata;
    }

    /**
     * Same fallback pattern for video: the MediaStore time is overridden by the container date
     * when that parses, and an ISO 6709 location string supplies the position when present.
     */
    private SelectedMediaMetadata extractVideoMetadata(Uri uri) {
        SelectedMediaMetadata metadata = new SelectedMediaMetadata();
        metadata.capturedAtMs = queryMediaTimestamp(uri, true);

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, uri);
            long retrieverCreatedAtMs = parseRetrieverDateMillis(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)
            );
            if (retrieverCreatedAtMs > 0) {
                metadata.capturedAtMs = retrieverCreatedAtMs;
            }

            double[] latLong = parseIso6709Location(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION));
            if (latLong != null && latLong.length >= 2) {
                metadata.latitude = latLong[0];
                metadata.longitude = latLong[1];
            }
        } catch (Exception ignored) {
        } finally {
            // release is wrapped on its own so an exception from it cannot escape and lose the
            // collected metadata.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }

        return metadata;
    }

    /**
     * Returns milliseconds, or -1 when nothing is found. It tries the taken date, then the added
     * date, then the modified date; for example a DATE_ADDED of 1,000 seconds yields 1,000,000 ms.
     */
    private long queryMediaTimestamp(Uri uri, boolean video) {
        if (uri == null) {
            return -1L;
        }

        String[] projection = video
            ? new String[]{MediaStore.Video.VideoColumns.DATE_TAKEN, MediaStore.Video.VideoColumns.DATE_ADDED, MediaStore.Video.VideoColumns.DATE_MODIFIED}
            : new String[]{MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.DATE_ADDED, MediaStore.Images.ImageColumns.DATE_MODIFIED};

        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return -1L;
            }

            // Date taken is in milliseconds, the added/modified dates are in seconds
            long dateTaken = readCursorLong(cursor, projection[0]);
            if (dateTaken > 0) {
                return dateTaken;
            }

            long dateAdded = readCursorLong(cursor, projection[1]);
            if (dateAdded > 0) {
                return dateAdded * 1000L;
            }

            long dateModified = readCursorLong(cursor, projection[2]);
            return dateModified > 0 ? dateModified * 1000L : -1L;
        } catch (Exception ignored) {
            return -1L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns -1 for a missing column or an SQL NULL, which callers treat like any non-positive
     * value.
     */
    private long readCursorLong(Cursor cursor, String column) {
        if (cursor == null || TextUtils.isEmpty(column)) {
            return -1L;
        }
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return -1L;
        }
        return cursor.getLong(index);
    }

    /**
     * Parses EXIF's colon-separated date in the device time zone with strict checking, so a month
     * of 13 or text in a different shape yields -1.
     */
    private long parseExifDateMillis(String value) {
        String safeValue = value == null ? "" : value.trim();
        if (TextUtils.isEmpty(safeValue)) {
            return -1L;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
            format.setLenient(false);
            Date date = format.parse(safeValue);
            return date == null ? -1L : date.getTime();
        } catch (Exception ignored) {
            return -1L;
        }
    }

    /**
     * Reads fixed positions: 0-3 year, 4-5 month, 6-7 day, 9-10 hour, 11-12 minute and 13-14
     * second; index 8 is the separator and is not checked. A trailing Z selects UTC, otherwise the
     * device zone applies. A string that is too short throws and gives -1, and so do out-of-range
     * fields on the strict calendar.
     */
    private long parseRetrieverDateMillis(String value) {
        String safeValue = value == null ? "" : value.trim();
        if (TextUtils.isEmpty(safeValue)) {
            return -1L;
        }
        try {
            int year = Integer.parseInt(safeValue.substring(0, 4));
            int month = Integer.parseInt(safeValue.substring(4, 6));
            int day = Integer.parseInt(safeValue.substring(6, 8));
            int hour = Integer.parseInt(safeValue.substring(9, 11));
            int minute = Integer.parseInt(safeValue.substring(11, 13));
            int second = Integer.parseInt(safeValue.substring(13, 15));
            java.util.Calendar calendar = safeValue.endsWith("Z")
                ? java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"))
                : java.util.Calendar.getInstance();
            calendar.setLenient(false);
            calendar.set(year, month - 1, day, hour, minute, second);
            calendar.set(java.util.Calendar.MILLISECOND, 0);
            return calendar.getTimeInMillis();
        } catch (Exception ignored) {
            return -1L;
        }
    }

    /**
     * Splits at the first sign after index 0, so the latitude's own leading sign is kept. The
     * longitude runs up to the first character that is not a digit or a dot. For example,
     * +12.5-45.25/ splits at index 5 and gives 12.5 and -45.25.
     */
    private double[] parseIso6709Location(String value) {
        String safeValue = value == null ? "" : value.trim();
        if (TextUtils.isEmpty(safeValue) || safeValue.length() < 3) {
            return null;
        }

        int splitIndex = -1;
        for (int index = 1; index < safeValue.length(); index += 1) {
            char current = safeValue.charAt(index);
            if (current == '+' || current == '-') {
                splitIndex = index;
                break;
            }
        }
        // No second sign means there is no longitude, and the result is null.
        if (splitIndex <= 0) {
            return null;
        }

        try {
            double latitude = Double.parseDouble(safeValue.substring(0, splitIndex));
            int longitudeEnd = splitIndex + 1;
            while (longitudeEnd < safeValue.length()) {
                char current = safeValue.charAt(longitudeEnd);
                if ((current < '0' || current > '9') && current != '.') {
                    break;
                }
                longitudeEnd += 1;
            }
            double longitude = Double.parseDouble(safeValue.substring(splitIndex, longitudeEnd));
            return new double[]{latitude, longitude};
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns false (no warning) when the capture time is unknown or any context field is empty or
     * unparsable. Example: for a window from 22:00 to 06:00 on the task date, the end moves
     * forward 24 hours, so 23:30 that evening is inside and 07:00 the next morning is outside.
     */
    private boolean isMediaCaptureOutsideTaskWindow(long capturedAtMs) {
        if (capturedAtMs <= 0
            || TextUtils.isEmpty(pendingNativeClockTaskDate)
            || TextUtils.isEmpty(pendingNativeClockWindowStart)
            || TextUtils.isEmpty(pendingNativeClockWindowEnd)) {
            return false;
        }

        Long windowStart = buildTaskBoundaryMillis(pendingNativeClockTaskDate, pendingNativeClockWindowStart);
        Long windowEnd = buildTaskBoundaryMillis(pendingNativeClockTaskDate, pendingNativeClockWindowEnd);
        if (windowStart == null || windowEnd == null) {
            return false;
        }
        // A window ending before it starts runs past midnight into the next day
        Long safeWindowEnd = windowEnd < windowStart ? windowEnd + 24 * 60 * 60 * 1000L : windowEnd;
        return capturedAtMs < windowStart || capturedAtMs > safeWindowEnd;
    }

    /**
     * Combines a Y-M-D date and an H:mm time in the device time zone; any seconds in the time text
     * are ignored. Wrong part counts, non-numbers, or values the strict calendar rejects give
     * null.
     */
    private Long buildTaskBoundaryMillis(String taskDate, String timeText) {
        String safeTaskDate = taskDate == null ? "" : taskDate.trim();
        String safeTimeText = timeText == null ? "" : timeText.trim();
        if (TextUtils.isEmpty(safeTaskDate) || TextUtils.isEmpty(safeTimeText)) {
            return null;
        }
        String[] dateParts = safeTaskDate.split("-");
        String[] timeParts = safeTimeText.split(":");
        if (dateParts.length != 3 || timeParts.length < 2) {
            return null;
        }
        try {
            int year = Integer.parseInt(dateParts[0]);
            int month = Integer.parseInt(dateParts[1]);
            int day = Integer.parseInt(dateParts[2]);
            int hour = Integer.parseInt(timeParts[0]);
            int minute = Integer.parseInt(timeParts[1]);
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setLenient(false);
            calendar.set(year, month - 1, day, hour, minute, 0);
            calendar.set(java.util.Calendar.MILLISECOND, 0);
            return calendar.getTimeInMillis();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns null unless both media coordinates, both stored hotel coordinates and a positive
     * radius exist; a NaN radius fails the > 0 test. Only the media position is converted before
     * measuring, and the stored hotel coordinates are used as given.
     */
    private Integer getMediaDistanceMeters(double latitude, double longitude) {
        if (!Double.isFinite(latitude)
            || !Double.isFinite(longitude)
            || !Double.isFinite(pendingNativeClockHotelLatitude)
            || !Double.isFinite(pendingNativeClockHotelLongitude)
            || !(pendingNativeClockGeoFenceRadius > 0)) {
            return null;
        }

        double[] convertedCurrent = convertWgs84ToGcj02(latitude, longitude);
        return calcDistanceMeters(
            convertedCurrent[0],
            convertedCurrent[1],
            pendingNativeClockHotelLatitude,
            pendingNativeClockHotelLongitude
        );
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6,371,000 m, rounded to whole metres.
     * Example: two points 0.001 degrees of latitude apart give about 6,371,000 × 0.001 × π/180 ≈
     * 111 m.
     */
    private int calcDistanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 6371000D;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2D) * Math.sin(dLat / 2D)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
            * Math.sin(dLng / 2D) * Math.sin(dLng / 2D);
        double c = 2D * Math.atan2(Math.sqrt(a), Math.sqrt(1D - a));
        return (int) Math.round(earthRadius * c);
    }

    // Shifts WGS-84 coordinates into the GCJ-02 system used by Chinese map services
    private double[] convertWgs84ToGcj02(double latitude, double longitude) {
        // Non-finite input, or a point outside the rectangle tested by isOutOfChina, comes back
        // unchanged.
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude) || isOutOfChina(latitude, longitude)) {
            return new double[]{latitude, longitude};
        }

        double a = 6378245D;
        double ee = 0.00669342162296594323D;
        // Offsets are computed from the shifted coordinates, then scaled into degrees by the
        // latitude-dependent factors below.
        double dLat = transformLatitudeValue(latitude - 35D, longitude - 105D);
        double dLng = transformLongitudeValue(latitude - 35D, longitude - 105D);
        double radLat = latitude / 180D * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - ee * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180D) / (((a * (1 - ee)) / (magic * sqrtMagic)) * Math.PI);
        dLng = (dLng * 180D) / ((a / sqrtMagic) * Math.cos(radLat) * Math.PI);
        return new double[]{latitude + dLat, longitude + dLng};
    }

    /**
     * Polynomial plus sine terms for the latitude offset. y is the shifted latitude and x the
     * shifted longitude, matching the argument order at the call site.
     */
    private double transformLatitudeValue(double y, double x) {
        double result = -100D + 2D * x + 3D * y + 0.2D * y * y + 0.1D * x * y + 0.2D * Math.sqrt(Math.abs(x));
        result += (20D * Math.sin(6D * x * Math.PI) + 20D * Math.sin(2D * x * Math.PI)) * 2D / 3D;
        result += (20D * Math.sin(y * Math.PI) + 40D * Math.sin(y / 3D * Math.PI)) * 2D / 3D;
        result += (160D * Math.sin(y / 12D * Math.PI) + 320D * Math.sin(y * Math.PI / 30D)) * 2D / 3D;
        return result;
    }

    /**
     * Companion polynomial for the longitude offset, with the same argument order as
     * transformLatitudeValue.
     */
    private double transformLongitudeValue(double y, double x) {
        double result = 300D + x + 2D * y + 0.1D * x * x + 0.1D * x * y + 0.1D * Math.sqrt(Math.abs(x));
        result += (20D * Math.sin(6D * x * Math.PI) + 20D * Math.sin(2D * x * Math.PI)) * 2D / 3D;
        result += (20D * Math.sin(x * Math.PI) + 40D * Math.sin(x / 3D * Math.PI)) * 2D / 3D;
        result += (150D * Math.sin(x / 12D * Math.PI) + 300D * Math.sin(x / 30D * Math.PI)) * 2D / 3D;
        return result;
    }

    /**
     * A plain longitude and latitude rectangle, not a border test.
     */
    private boolean isOutOfChina(double latitude, double longitude) {
        return longitude < 72.004D || longitude > 137.8347D || latitude < 0.8293D || latitude > 55.8271D;
    }

    /**
     * Returns the first value that is not blank, trimmed; with no such value the result is an
     * empty string.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(value.trim())) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Runs on its own thread so network work stays off the main thread, while each event still
     * goes through webView.post. Without a stored auth token, every item gets an error and the
     * batch completes with zero successes.
     */
    private void uploadNativeClockMedia(ArrayList<SelectedMediaItem> items) {
        new Thread(() -> {
            String authToken = NotificationPrefs.getAuthToken(getApplicationContext());
            if (TextUtils.isEmpty(authToken)) {
                for (SelectedMediaItem item : items) {
                    dispatchNativeClockMediaError(item.id, "登录信息已失效，请重新登录");
                }
                dispatchNativeClockMediaComplete(0);
                return;
            }

            int successCount = 0;
            for (SelectedMediaItem item : items) {
                // The limit is 500 × 1024 × 1024 = 524,288,000 bytes; an unknown size of 0 passes.
                if (item.size > 500L * 1024L * 1024L) {
                    dispatchNativeClockMediaError(item.id, "文件大小不能超过500MB");
                    continue;
                }

                // Each item gets a progress event of 0 before its request begins.
                dispatchNativeClockMediaProgress(item.id, 0);
                try {
                    JSONObject result = ApiClient.postMultipartFile(
                        "/attendance/upload-photo",
                        authToken,
                        "photo",
                        item.name,
                        item.mimeType,
                        item.size,
                        () -> {
                            // The stream is opened only when the client asks for it. A null stream
                            // becomes an IOException, which is reported as this item's error.
                            InputStream inputStream = getContentResolver().openInputStream(item.uri);
                            if (inputStream == null) {
                                throw new IOException("无法读取文件");
                            }
                            return inputStream;
                        },
                        (sentBytes, totalBytes) -> {
                            // The percentage is rounded and clamped to 0..100; for example 512 of
                            // 2,048 bytes gives 25. An unknown total gives 0.
                            int progress = totalBytes > 0
                                ? (int) Math.max(0, Math.min(100, Math.round((sentBytes * 100D) / totalBytes)))
                                : 0;
                            dispatchNativeClockMediaProgress(item.id, progress);
                        }
                    );

                    // A missing _http_status reads as 200. The upload fails on an HTTP status of
                    // 400 or more, or on an application code other than 0 (a missing code reads as
                    // -1).
                    int status = result.optInt("_http_status", 200);
                    int code = result.optInt("code", -1);
                    if (status >= 400 || code != 0) {
                        dispatchNativeClockMediaError(item.id, result.optString("message", "上传失败"));
                        continue;
                    }

                    JSONObject data = result.optJSONObject("data");
                    String url = data == null ? "" : data.optString("url", "");
                    // The server's type overrides the local guess whenever a data object is
                    // present.
                    String type = data == null ? item.type : data.optString("type", item.type);
                    dispatchNativeClockMediaSuccess(item.id, url, type, item.size, item.mimeType, item.warningText, item.warningDetail);
                    successCount += 1;
                } catch (Exception exception) {
                    // An exception fails only this item, and the loop goes on with the next one.
                    dispatchNativeClockMediaError(item.id, exception.getMessage() == null ? "上传失败" : exception.getMessage());
                }
            }

            // A batch that reaches this point ends with one complete event carrying the number of
            // successful uploads.
            dispatchNativeClockMediaComplete(successCount);
        }, "yy-clock-media-upload").start();
    }

    /**
     * Carries every item's id, name, size, type and warnings before any progress event. If a
     * JSONException occurs, the whole event is dropped.
     */
    private void dispatchNativeClockMediaBegin(ArrayList<SelectedMediaItem> items) {
        JSONObject detail = new JSONObject();
        JSONArray list = new JSONArray();
        try {
            detail.put("scope", "clock_media");
            detail.put("type", "begin");
            for (SelectedMediaItem item : items) {
                JSONObject object = new JSONObject();
                object.put("id", item.id);
                object.put("name", item.name);
                object.put("size", item.size);
                object.put("mediaType", item.type);
                object.put("warningText", item.warningText);
                object.put("warningDetail", item.warningDetail);
                list.put(object);
            }
            detail.put("items", list);
        } catch (JSONException ignored) {
            return;
        }
        dispatchNativeClockMediaEvent(detail);
    }

    /**
     * The value is clamped again here, so callers may pass any int.
     */
    private void dispatchNativeClockMediaProgress(String id, int progress) {
        JSONObject detail = new JSONObject();
        try {
            detail.put("scope", "clock_media");
            detail.put("type", "progress");
            detail.put("id", id);
            detail.put("progress", Math.max(0, Math.min(progress, 100)));
        } catch (JSONException ignored) {
            return;
        }
        dispatchNativeClockMediaEvent(detail);
    }

    private void dispatchNativeClockMediaSuccess(String id, String url, String type, long size, String mimeType) {
        dispatchNativeClockMediaSuccess(id, url, type, size, mimeType, "", "");
    }

    /**
     * Null strings become empty and an empty type becomes image, so every field is present in the
     * event.
     */
    private void dispatchNativeClockMediaSuccess(String id, String url, String type, long size, String mimeType, String warningText, String warningDetail) {
        JSONObject detail = new JSONObject();
        try {
            detail.put("scope", "clock_media");
            detail.put("type", "success");
            detail.put("id", id);
            detail.put("url", url == null ? "" : url);
            detail.put("mediaType", TextUtils.isEmpty(type) ? "image" : type);
            detail.put("size", size);
            detail.put("mimeType", mimeType == null ? "" : mimeType);
            detail.put("warningText", warningText == null ? "" : warningText);
            detail.put("warningDetail", warningDetail == null ? "" : warningDetail);
        } catch (JSONException ignored) {
            return;
        }
        dispatchNativeClockMediaEvent(detail);
    }

    /**
     * An empty message is replaced with the generic upload-failed text.
     */
    private void dispatchNativeClockMediaError(String id, String message) {
        JSONObject detail = new JSONObject();
        try {
            detail.put("scope", "clock_media");
            detail.put("type", "error");
            detail.put("id", id);
            detail.put("message", TextUtils.isEmpty(message) ? "上传失败" : message);
        } catch (JSONException ignored) {
            return;
        }
        dispatchNativeClockMediaEvent(detail);
    }

    private void dispatchNativeClockMediaComplete(int successCount) {
        JSONObject detail = new JSONObject();
        try {
            detail.put("scope", "clock_media");
            detail.put("type", "complete");
            detail.put("successCount", successCount);
        } catch (JSONException ignored) {
            return;
        }
        dispatchNativeClockMediaEvent(detail);
    }

    /**
     * Serializes the detail and quotes it as a JavaScript string literal, so quotes and newlines
     * in names or messages stay inside the string. The page parses it back and receives it as a
     * yy-native-clock-media CustomEvent on window. Posting keeps evaluateJavascript on the main
     * thread, which matters because the upload thread calls this.
     */
    private void dispatchNativeClockMediaEvent(JSONObject detail) {
        if (webView == null || detail == null) {
            return;
        }
        String encodedDetail = JSONObject.quote(detail.toString());
        webView.post(() -> webView.evaluateJavascript(
            "(function(){try{"
                + "var detail=JSON.parse(" + encodedDetail + ");"
                + "window.dispatchEvent(new CustomEvent('yy-native-clock-media',{detail:detail}));"
                + "}catch(e){}})();",
            null
        ));
    }

    private String resolveMimeType(WebChromeClient.FileChooserParams params) {
        if (params == null) {
            return "image/*";
        }
        String[] acceptTypes = params.getAcceptTypes();
        if (acceptTypes == null || acceptTypes.length == 0) {
            return "image/*";
        }
        for (String item : acceptTypes) {
            if (item != null && !item.trim().isEmpty()) {
                return item;
            }
        }
        return "image/*";
    }

    private boolean acceptsMime(WebChromeClient.FileChooserParams params, String expectedMime) {
        String mimeType = resolveMimeType(params).toLowerCase(Locale.ROOT);
        return mimeType.startsWith(expectedMime) || "*/*".equals(mimeType);
    }

    private boolean acceptsImage(WebChromeClient.FileChooserParams params) {
        return acceptsMime(params, "image/");
    }

    private boolean acceptsVideo(WebChromeClient.FileChooserParams params) {
        return resolveMimeType(params).toLowerCase(Locale.ROOT).startsWith("video/");
    }

    private Intent createGalleryIntent(String mimeType, boolean allowMultiple) {
        String safeMimeType = TextUtils.isEmpty(mimeType) ? "image/*" : mimeType;
        Uri collection = safeMimeType.startsWith("video/")
            ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Intent intent = new Intent(Intent.ACTION_PICK, collection);
        intent.setType(safeMimeType.startsWith("video/") ? "video/*" : "image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        return intent;
    }

    private Intent createContentIntent(String mimeType, boolean allowMultiple) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(TextUtils.isEmpty(mimeType) ? "*/*" : mimeType);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        return intent;
    }

    /**
     * Returns false for null, which is what the capture intent builders return on failure.
     */
    private boolean canResolve(Intent intent) {
        return intent != null && intent.resolveActivity(getPackageManager()) != null;
    }

    /**
     * If the launch throws, the pending WebView callback is answered with null right away, so the
     * page does not wait for a result.
     */
    private void launchFileChooserIntent(Intent intent) {
        try {
            fileChooserLauncher.launch(intent);
        } catch (ActivityNotFoundException exception) {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
            currentCameraUri = null;
            showToast(getString(R.string.open_link_failed));
        }
    }

    /**
     * Takes the first usable option in this order: a freshly prepared page source (camera, album
     * or video, the latter two always multi-select), then direct capture when the input requests
     * capture, then the MediaStore picker, then a GET_CONTENT chooser. Each step that cannot
     * resolve falls through to the next; when nothing resolves, the callback gets null and a toast
     * appears.
     */
    private void openFileChooser(WebChromeClient.FileChooserParams params) {
        // Cleared first, so a URI from an earlier capture cannot be returned for this chooser.
        currentCameraUri = null;
        String preparedSource = consumePreparedFileChooserSource();
        String mimeType = resolveMimeType(params);
        boolean allowMultiple = params != null && params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;

        if (MEDIA_SOURCE_CAMERA.equals(preparedSource)) {
            Intent intent = createCameraIntent();
            if (canResolve(intent)) {
                launchFileChooserIntent(intent);
                return;
            }
        } else if (MEDIA_SOURCE_ALBUM.equals(preparedSource)) {
            Intent intent = createGalleryIntent("image/*", true);
            if (canResolve(intent)) {
                launchFileChooserIntent(intent);
                return;
            }
        } else if (MEDIA_SOURCE_VIDEO.equals(preparedSource)) {
            Intent intent = createGalleryIntent("video/*", true);
            if (canResolve(intent)) {
                launchFileChooserIntent(intent);
                return;
            }
        }

        if (params != null && params.isCaptureEnabled()) {
            Intent captureIntent = acceptsVideo(params) && !acceptsImage(params)
                ? createVideoCaptureIntent()
                : createCameraIntent();
            if (canResolve(captureIntent)) {
                launchFileChooserIntent(captureIntent);
                return;
            }
        }

        Intent galleryIntent = createGalleryIntent(mimeType, allowMultiple);
        Intent contentIntent = createContentIntent(mimeType, allowMultiple);

        Intent targetIntent = canResolve(galleryIntent) ? galleryIntent : contentIntent;
        if (!canResolve(targetIntent)) {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
            currentCameraUri = null;
            showToast(getString(R.string.open_link_failed));
            return;
        }

        launchFileChooserIntent(targetIntent);
    }

    /**
     * Returns false for http, https and scheme-less URIs, so the WebView loads them itself. Every
     * other scheme is offered to other apps, and returning true stops the WebView from loading it
     * even when no app handles it. intent: URIs are parsed into the intent they describe.
     */
    private boolean handleExternalScheme(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }

        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }

        try {
            Intent intent;
            if ("intent".equalsIgnoreCase(scheme)) {
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                // Links from web content must not address specific components directly
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            // BROWSABLE limits resolution to activities that accept links opened from a browser.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                showToast(getString(R.string.open_link_failed));
            }
        } catch (Exception exception) {
            showToast(getString(R.string.open_link_failed));
        }
        return true;
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns one of three states. It is granted on all versions before API 33, which have no
     * runtime notification permission, and whenever the permission is held. Otherwise it is denied
     * once the prompt has been shown and default before that.
     */
    public String getNotificationPermissionState() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return "granted";
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return "granted";
        }
        return NotificationPrefs.wasPermissionAsked(this) ? "denied" : "default";
    }

    /**
     * Below API 33, or with the permission already held, notifications are enabled at once. After
     * an earlier prompt the dialog is not requested again; system settings open instead, and
     * onResume finishes the enable step if the flag is still set. Otherwise the prompt is
     * launched, and its callback records it and enables notifications on a grant.
     */
    public void requestNotificationPermissionFromBridge(boolean enableAfterPermission) {
        enableNotificationsAfterPermission = enableAfterPermission;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            NotificationCoordinator.setNotificationsEnabled(this, true);
            enableNotificationsAfterPermission = false;
            return;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            NotificationCoordinator.setNotificationsEnabled(this, true);
            enableNotificationsAfterPermission = false;
            return;
        }

        if (NotificationPrefs.wasPermissionAsked(this)) {
            openNotificationSettings();
            return;
        }

        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Runs only on API 33 and later, and only until the prompt has been recorded once; it requests
     * with enabling turned on.
     */
    private void maybeRequestNotificationPermissionOnFirstLaunch() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (NotificationPrefs.wasPermissionAsked(this)) {
            return;
        }
        requestNotificationPermissionFromBridge(true);
    }

    /**
     * API 26 and later open this app's notification settings page; earlier versions open the app
     * details page.
     */
    private void openNotificationSettings() {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", getPackageName(), null));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * A missing extra gives the base mobile page. An absolute URL is kept only when it matches the
     * base site's scheme, host and port, and is replaced by the base page otherwise. Any other
     * text is treated as a path on the base host, so orders/1 becomes /orders/1 in place of the
     * base path; the result then goes through appendRuntimeVersionParam.
     */
    private String resolveInitialUrl(Intent intent) {
        String targetUrl = intent == null ? null : intent.getStringExtra(EXTRA_TARGET_URL);
        if (TextUtils.isEmpty(targetUrl)) {
            return appendRuntimeVersionParam("https://dk.attendance.example/mobile/");
        }
        if (targetUrl.startsWith("http://") || targetUrl.startsWith("https://")) {
            return appendRuntimeVersionParam(isSiteUrl(targetUrl)
                ? targetUrl
                : "https://dk.attendance.example/mobile/");
        }
        Uri baseUri = Uri.parse("https://dk.attendance.example/mobile/");
        return appendRuntimeVersionParam(baseUri.buildUpon()
            .path(null)
            .encodedPath(targetUrl.startsWith("/") ? targetUrl : "/" + targetUrl)
            .build()
            .toString());
    }

    /**
     * Ports are compared as parsed. Uri returns -1 when no port is given, so an explicit :443 on
     * the target does not match a base URL without a port.
     */
    private boolean isSiteUrl(String url) {
        Uri baseUri = Uri.parse("https://dk.attendance.example/mobile/");
        Uri uri = Uri.parse(url);
        return baseUri.getScheme() != null
            && baseUri.getScheme().equalsIgnoreCase(uri.getScheme())
            && baseUri.getHost() != null
            && baseUri.getHost().equalsIgnoreCase(uri.getHost())
            && baseUri.getPort() == uri.getPort();
    }

    /**
     * Adds _appv with the app version and _t with the current millis, only for /mobile, /mobile/
     * and /mobile/index.html, keeping any existing query. Other paths pass through unchanged, and
     * the changing _t gives each load of the main page a new URL.
     */
    private String appendRuntimeVersionParam(String targetUrl) {
        if (TextUtils.isEmpty(targetUrl)) {
            return targetUrl;
        }
        Uri uri = Uri.parse(targetUrl);
        String path = uri.getPath();
        if (path == null) {
            return targetUrl;
        }
        if (!"/mobile/".equals(path) && !"/mobile".equals(path) && !"/mobile/index.html".equals(path)) {
            return targetUrl;
        }
        return uri.buildUpon()
            .appendQueryParameter("_appv", BuildConfig.VERSION_NAME)
            .appendQueryParameter("_t", String.valueOf(System.currentTimeMillis()))
            .build()
            .toString();
    }

    /**
     * Invalid or non-network URLs show a toast and stop. APK links go to handleDownload with the
     * APK MIME type and the WebView's user agent; other links open in a browsable app.
     */
    public void openUpdateUrl(String url) {
        String resolvedUrl = resolveUpdateUrl(url);
        if (!URLUtil.isNetworkUrl(resolvedUrl)) {
            showToast(getString(R.string.update_url_invalid));
            return;
        }

        if (isApkUrl(resolvedUrl)) {
            handleDownload(
                resolvedUrl,
                webView == null ? null : webView.getSettings().getUserAgentString(),
                null,
                "application/vnd.android.package-archive",
                -1L
            );
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(resolvedUrl));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            showToast(getString(R.string.update_open_failed));
        } catch (Exception exception) {
            showToast(getString(R.string.update_open_failed));
        }
    }

    /**
     * The default APK location on the base site, built by resolveSiteUrl.
     */
    public String getDefaultUpdateUrl() {
        return resolveSiteUrl("/download/files/latest.apk");
    }

    /**
     * Matches a URL ending in .apk, or containing .apk followed by a query, case-insensitively.
     * String.valueOf turns null into text that fails both checks.
     */
    private boolean isApkUrl(String url) {
        String lower = String.valueOf(url).toLowerCase(Locale.ROOT);
        return lower.endsWith(".apk") || lower.contains(".apk?");
    }

    /**
     * Empty input gives the default APK URL, and absolute http or https URLs are kept. A
     * protocol-relative //host/... takes the base URL's scheme, and anything else is resolved as a
     * path on the base site.
     */
    private String resolveUpdateUrl(String url) {
        String safeUrl = url == null ? "" : url.trim();
        if (TextUtils.isEmpty(safeUrl)) {
            return getDefaultUpdateUrl();
        }
        if (safeUrl.startsWith("http://") || safeUrl.startsWith("https://")) {
            return safeUrl;
        }
        if (safeUrl.startsWith("//")) {
            return Uri.parse("https://dk.attendance.example/mobile/").getScheme() + ":" + safeUrl;
        }
        return resolveSiteUrl(safeUrl);
    }

    /**
     * Replaces the base URL's path with the given path, adding a leading slash when missing, and
     * drops the query and fragment. For example, download/x.apk becomes /download/x.apk on the
     * base host.
     */
    private String resolveSiteUrl(String pathOrUrl) {
        Uri baseUri = Uri.parse("https://dk.attendance.example/mobile/");
        String path = TextUtils.isEmpty(pathOrUrl)
            ? "/"
            : (pathOrUrl.startsWith("/") ? pathOrUrl : "/" + pathOrUrl);
        return baseUri.buildUpon()
            .encodedPath(path)
            .encodedQuery(null)
            .fragment(null)
            .build()
            .toString();
    }

    /**
     * Reads mobile_token from the page's localStorage, getting an empty string on any script
     * error. The decoded value goes to NotificationCoordinator, even when empty, and the
     * foreground sync is queued only when triggerForegroundSync is true.
     */
    private void syncNativeSessionFromWebView(boolean triggerForegroundSync) {
        webView.evaluateJavascript(
            "(function(){try{return localStorage.getItem('mobile_token')||'';}catch(e){return '';}})();",
            value -> {
                String normalizedToken = normalizeJavascriptString(value);
                NotificationCoordinator.updateAuthToken(this, normalizedToken, false);
                if (triggerForegroundSync) {
                    NotificationCoordinator.enqueueForegroundSync(this);
                }
            }
        );
    }

    /**
     * evaluateJavascript returns its result as JSON text, so a string arrives wrapped in quotes
     * and escaped. Here the quotes are stripped and the backslash, \n, \t and \" escapes are
     * turned back into characters; the literal null becomes empty.
     */
    private String normalizeJavascriptString(String rawValue) {
        if (rawValue == null || "null".equals(rawValue)) {
            return "";
        }
        String value = rawValue.trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        return value.replace("\\\\", "\\")
            .replace("\\n", "\n")
            .replace("\\t", "\t")
            .replace("\\\"", "\"");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers the return from notification settings: if the page asked for enabling and
        // permission is now granted, notifications are enabled once and the flag is cleared.
        if (enableNotificationsAfterPermission
            && TextUtils.equals(getNotificationPermissionState(), "granted")) {
            NotificationCoordinator.setNotificationsEnabled(this, true);
            enableNotificationsAfterPermission = false;
        }
        // Each return to the foreground queues a sync and resends the insets before the WebView
        // resumes.
        NotificationCoordinator.enqueueForegroundSync(this);
        syncSafeAreaInsetsToWebView();
        webView.onResume();
    }

    @Override
    protected void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the WebView's back and forward list, which onCreate restores.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // The clients are detached before destroy, so no WebView callback reaches this finishing
        // activity.
        if (webView != null) {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The new intent's target is resolved the same way as at start. A reload is skipped only
        // when the target equals the current URL, and the changing _t parameter makes targets for
        // the main page differ each time.
        String targetUrl = resolveInitialUrl(intent);
        if (!TextUtils.equals(webView.getUrl(), targetUrl)) {
            webView.loadUrl(targetUrl);
        }
    }

    /**
     * Sends navigation through handleExternalScheme and shows the progress bar for each load.
     * After each load it resends the insets and reads the session token.
     */
    private final class AppWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleExternalScheme(request.getUrl());
        }

        /**
         * Entry point that receives a string URL instead of a request; the handling is the same.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleExternalScheme(Uri.parse(url));
        }

        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setProgress(100);
            progressBar.setVisibility(View.GONE);
            syncSafeAreaInsetsToWebView();
            // Queues a foreground sync with the token read after every finished page.
            syncNativeSessionFromWebView(true);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Headers are rewritten only when the base implementation returns a response and the
            // path is a main or root page. The new headers forbid caching of that response.
            WebResourceResponse response = super.shouldInterceptRequest(view, request);
            if (response == null || request == null || request.getUrl() == null) {
                return response;
            }
            String path = request.getUrl().getPath();
            boolean isMainMobilePage = "/mobile/".equals(path) || "/mobile".equals(path) || "/mobile/index.html".equals(path);
            boolean isRootPage = "/".equals(path) || "/index.html".equals(path);
            if (!isMainMobilePage && !isRootPage) {
                return response;
            }
            Map<String, String> responseHeaders = response.getResponseHeaders();
            if (responseHeaders == null) {
                responseHeaders = new HashMap<>();
            }
            responseHeaders.put("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
            responseHeaders.put("Pragma", "no-cache");
            responseHeaders.put("Expires", "0");
            response.setResponseHeaders(responseHeaders);
            return response;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Subresource errors are ignored; only a main-frame failure hides the bar and shows a
            // toast.
            if (request.isForMainFrame()) {
                progressBar.setVisibility(View.GONE);
                showToast(getString(R.string.network_failed));
            }
        }
    }

    private final class AppWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            progressBar.setProgress(newProgress);
            // The bar hides at 100 and shows for any lower value, so it also reappears for in-page
            // progress after a load finished.
            progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With location already granted, the page is allowed at once without retention;
            // otherwise the request waits for the permission dialog.
            if (hasLocationPermission()) {
                callback.invoke(origin, true, false);
                return;
            }
            requestLocationPermission(origin, callback);
        }

        @Override
        public boolean onShowFileChooser(
            WebView webView,
            ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams
        ) {
            // An older callback that is still open is answered with null before it is replaced, so
            // no stored callback is left without an answer.
            if (LauncherActivity.this.filePathCallback != null) {
                LauncherActivity.this.filePathCallback.onReceiveValue(null);
            }
            LauncherActivity.this.filePathCallback = filePathCallback;
            LauncherActivity.this.openFileChooser(fileChooserParams);
            // Returning true tells the WebView that the chooser is handled here and the callback
            // will be answered.
            return true;
        }
    }

    /**
     * Per-item snapshot with final fields, created on the main thread and read by the upload
     * thread. An empty warningText means the item has no warning.
     */
    private static final class SelectedMediaItem {
        final String id;
        final Uri uri;
        final String name;
        final String mimeType;
        final String type;
        final long size;
        final String warningText;
        final String warningDetail;

        SelectedMediaItem(String id, Uri uri, String name, String mimeType, String type, long size, String warningText, String warningDetail) {
            this.id = id;
            this.uri = uri;
            this.name = name;
            this.mimeType = mimeType;
            this.type = type;
            this.size = size;
            this.warningText = warningText;
            this.warningDetail = warningDetail;
        }
    }

    /**
     * -1 and NaN mean unknown, and the time and fence checks treat unknown as passing.
     */
    private static final class SelectedMediaMetadata {
        long capturedAtMs = -1L;
        double latitude = Double.NaN;
        double longitude = Double.NaN;
    }

    /**
     * Null texts are stored as empty strings; when both are empty, the item carries no warning.
     */
    private static final class MediaWarningDecision {
        final String warningText;
        final String warningDetail;

        MediaWarningDecision(String warningText, String warningDetail) {
            this.warningText = warningText == null ? "" : warningText;
            this.warningDetail = warningDetail == null ? "" : warningDetail;
        }
    }
}
