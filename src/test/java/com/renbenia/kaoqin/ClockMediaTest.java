/*
 * Exercises the clock-in media flow end to end: the bridge asks for media permissions and opens
 * the in-app picker or the camera screen. The launcher then uploads each returned item to StubApi
 * and reports begin, progress, success or error events, followed by a final count, which the tests
 * read back with clockMediaEvents. Test media rows are written straight into the media store with
 * EXIF or video metadata. This lets the time and geofence warnings be checked against a task
 * context passed in as JSON. CameraX cannot record here, so the camera tests check the screen's
 * own text and failure path, and reach its video handling through reflection.
 */
package com.renbenia.kaoqin;

import static com.renbenia.kaoqin.TestSupport.app;
import static com.renbenia.kaoqin.TestSupport.await;
import static com.renbenia.kaoqin.TestSupport.clockMediaEvents;
import static com.renbenia.kaoqin.TestSupport.todayAt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.camera.video.AudioStats;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.OutputResults;
import androidx.camera.video.RecordingStats;
import androidx.camera.video.VideoRecordEvent;
import androidx.exifinterface.media.ExifInterface;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ClockMediaTest {
    /**
     * Centre of the geofence in the album test, and also the spot written into the in-window
     * photo's EXIF.
     */
    private static final double HOTEL_LATITUDE = 31.2304;
    private static final double HOTEL_LONGITUDE = 121.4737;

    private LauncherActivity activity;
    private NativeAppBridge bridge;
    /**
     * Captured at construction so that the After hook can undo a test's change to the default
     * zone, which the date helpers and later tests read.
     */
    private final TimeZone phoneZone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        StubApi.start();
        StubApi.serve("[]", "[]", "{}");
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        bridge = TestSupport.bridge(activity);
    }

    @After
    public void restorePhoneZone() {
        TimeZone.setDefault(phoneZone);
    }

    @Test
    public void albumPickerUploadsEachPhotoWithItsWarnings() throws Exception {
        NotificationPrefs.setAuthToken(app(), StubApi.TOKEN);
        // This photo was taken at 08:30 at the fence centre, inside the 08:00–09:00 window, so it
        // should carry no warning.
        byte[] inWindow = jpeg(todayAt(8, 30), HOTEL_LATITUDE, HOTEL_LONGITUDE);
        // DATE_ADDED is 1000 here and 2000 for the next photo, so this row is the older one and
        // the picker lists it second.
        Uri older = insertImage("in_window.jpg", inWindow, 1000);
        Uri newer = insertImage("outside.jpg", jpeg(todayAt(12, 0), 39.9042, 116.4074), 2000);

        bridge.openClockMediaPickerWithContext("album", "{\"taskDate\":\"" + today() + "\",\"windowStart\":\"08:00\","
                + "\"windowEnd\":\"09:00\",\"hotelLatitude\":" + HOTEL_LATITUDE + ",\"hotelLongitude\":" + HOTEL_LONGITUDE
                + ",\"geoFenceRadius\":500}");
        // The bridge asks for READ_MEDIA_IMAGES before it starts the picker, so that request has
        // to be answered before any started intent exists.
        answerPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaPickerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("album", started.intent.getStringExtra(MediaPickerActivity.EXTRA_SOURCE));

        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, started.intent).setup().get();
        GridView grid = picker.findViewById(R.id.media_picker_grid);
        // The picker fills its grid asynchronously, so the test waits for both rows before it
        // touches the adapter.
        await("the media rows", () -> grid.getAdapter().getCount() == 2);
        // Rows are listed newest first: the row with DATE_ADDED 2000 is at position 0.
        assertEquals(ContentUris.parseId(newer), grid.getAdapter().getItemId(0));
        TextView done = picker.findViewById(R.id.media_picker_done);
        // With nothing selected, Done is disabled.
        assertFalse(done.isEnabled());
        grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
        grid.performItemClick(null, 1, grid.getAdapter().getItemId(1));
        // Done's label carries the number of selected items, which is 2 here.
        assertEquals(picker.getString(R.string.picker_done_count, 2), done.getText().toString());
        done.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result's data is the first item tapped, and its ClipData holds every selected item.
        assertEquals(newer, shadowOf(picker).getResultIntent().getData());
        assertEquals(2, shadowOf(picker).getResultIntent().getClipData().getItemCount());

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        List<JSONObject> events = clockMediaEvents(activity);

        // The begin event lists items in the order they were tapped, so the newer photo, which is
        // outside the window and fence, comes first.
        JSONObject begin = events.get(0);
        assertEquals("begin", begin.getString("type"));
        JSONObject outside = begin.getJSONArray("items").getJSONObject(0);
        assertEquals("outside.jpg", outside.getString("name"));
        assertEquals("该照片时间/位置存疑", outside.getString("warningText"));
        // The detail starts with both reasons, the time outside the task window and then the place
        // outside the clock-in fence, and the distance follows them.
        assertTrue(outside.getString("warningDetail").startsWith("拍摄时间超出当前任务时段；拍摄地点超出打卡围栏（约"));
        JSONObject inside = begin.getJSONArray("items").getJSONObject(1);
        assertEquals("", inside.getString("warningText"));
        // The success event is matched by the item id from the begin event, not by its position.
        JSONObject success = events.stream().filter(e -> "success".equals(e.optString("type"))
                && e.optString("id").equals(inside.optString("id"))).findFirst().get();
        assertEquals("image", success.getString("mediaType"));
        // The stored upload is compared byte for byte with the JPEG, so the bytes that were sent
        // are the original file, EXIF included.
        assertArrayEquals(inWindow, Files.readAllBytes(StubApi.uploads().resolve(success.getString("url").substring("/uploads/".length()))));
        assertTrue(events.stream().anyMatch(e -> "progress".equals(e.optString("type")) && e.optInt("progress") == 100));
        // A warning does not block an upload: the flagged photo is uploaded as well, and the final
        // count is 2.
        assertEquals(2, events.get(events.size() - 1).getInt("successCount"));
    }

    /** A clip's recorded date is UTC; taken inside the task window in the phone's zone, it gets no warning. */
    @Test
    public void videoPickerListsVideosAndUploadsThemAsVideo() throws Exception {
        // The default zone is fixed to UTC+8 so the conversion has a known offset: 14:40 local is
        // written as 06:40Z, which, read as local time, would fall outside the 14:00–15:00 window.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        NotificationPrefs.setAuthToken(app(), StubApi.TOKEN);
        // Four bytes are enough for a media store row, because the date comes from the metadata
        // registered below and not from the file.
        Uri clip = insertMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "video/mp4", new byte[]{0, 0, 0, 24}, 1000);
        SimpleDateFormat recorded = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.ROOT);
        recorded.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Robolectric's retriever only returns metadata registered for the same data source, so
        // the metadata is keyed by the clip's content URI.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app(), clip),
                MediaMetadataRetriever.METADATA_KEY_DATE, recorded.format(todayAt(14, 40)));
        // Granted up front, so the bridge starts the picker without a permission request to
        // answer.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);

        bridge.openClockMediaPickerWithContext("video", "{\"taskDate\":\"" + today() + "\",\"windowStart\":\"14:00\",\"windowEnd\":\"15:00\"}");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, started.intent).setup().get();
        assertEquals(picker.getString(R.string.picker_title_video), ((TextView) picker.findViewById(R.id.media_picker_title)).getText().toString());
        GridView grid = picker.findViewById(R.id.media_picker_grid);
        await("the video row", () -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
        picker.findViewById(R.id.media_picker_done).performClick();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        List<JSONObject> events = clockMediaEvents(activity);
        assertEquals("video", events.get(0).getJSONArray("items").getJSONObject(0).getString("mediaType"));
        // The converted recording time falls inside the window, so the video gets no warning.
        assertEquals("", events.get(0).getJSONArray("items").getJSONObject(0).getString("warningText"));
        assertTrue(events.stream().anyMatch(e -> "success".equals(e.optString("type")) && "video".equals(e.optString("mediaType"))));
    }

    @Test
    public void deniedMediaPermissionOpensNothing() {
        bridge.openClockMediaPicker("video");
        // No permission is granted, so every entry in the answer built by answerPermissions is a
        // denial.
        answerPermissions();
        assertEquals(activity.getString(R.string.media_permission_required), ShadowToast.getTextOfLatestToast());
        // Reads every started-for-result intent. None may name a component, which means neither
        // the picker nor the camera screen was opened.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            assertNull(started.intent.getComponent());
        }
    }

    @Test
    public void withoutAStoredTokenEveryItemFails() throws Exception {
        // A NaN latitude leaves the EXIF without GPS tags. With no token stored, the events are
        // begin, then this item's error, then a final count of 0.
        List<JSONObject> events = pickAndUpload(insertImage("a.jpg", jpeg(todayAt(8, 30), Double.NaN, 0), 1000));
        assertEquals("error", events.get(1).getString("type"));
        assertEquals("登录信息已失效，请重新登录", events.get(1).getString("message"));
        assertEquals(0, events.get(2).getInt("successCount"));
    }

    @Test
    public void aServerErrorBecomesThatItemsErrorEvent() throws Exception {
        // StubApi refuses a token it does not know with a 401, so the item ends in an error event
        // instead of a stored file.
        NotificationPrefs.setAuthToken(app(), "unknown-token");
        List<JSONObject> events = pickAndUpload(insertImage("a.jpg", jpeg(todayAt(8, 30), Double.NaN, 0), 1000));
        JSONObject error = events.stream().filter(e -> "error".equals(e.optString("type"))).findFirst().get();
        // The JDK's HttpURLConnection, which stands in for Android's here, hands over no body with a
        // 401 in streaming mode, so the client's own text for that status is shown.
        assertEquals("登录状态已失效，请重新登录", error.getString("message"));
        assertEquals(0, events.get(events.size() - 1).getInt("successCount"));
    }

    @Test
    public void cameraScreenShowsTheWatermarkAndEndsInItsFailurePath() throws Exception {
        // The Java text "\\n" becomes a JSON newline escape, so the location name holds a real
        // line break.
        bridge.openClockCamera("{\"locationName\":\"上海\\n总部\",\"latitude\":31.2304,\"longitude\":121.4737}");
        answerPermissions(Manifest.permission.CAMERA);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CameraCaptureActivity.class.getName(), started.intent.getComponent().getClassName());

        CameraCaptureActivity camera = Robolectric.buildActivity(CameraCaptureActivity.class, started.intent).setup().get();
        String[] watermark = ((TextView) camera.findViewById(R.id.camera_watermark_preview)).getText().toString().split("\n");
        assertTrue(watermark[0].matches("时间 \\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        // The line break in the name is shown as a space, so the name stays on the second
        // watermark line and the coordinates on the third.
        assertEquals("地点 上海 总部", watermark[1]);
        // Coordinates are printed with six decimals, so 31.2304 becomes 31.230400.
        assertEquals("坐标 31.230400, 121.473700", watermark[2]);
        // Photo mode is selected when the screen opens, and tapping video moves the selection to
        // video.
        assertTrue(camera.findViewById(R.id.camera_mode_photo).isSelected());
        camera.findViewById(R.id.camera_mode_video).performClick();
        assertTrue(camera.findViewById(R.id.camera_mode_video).isSelected());
        assertFalse(camera.findViewById(R.id.camera_mode_photo).isSelected());
        camera.findViewById(R.id.camera_done).performClick();
        // Done with nothing captured only shows a toast. The screen then closes after CameraX
        // fails to start here.
        assertEquals(camera.getString(R.string.camera_empty_done), ShadowToast.getTextOfLatestToast());
        await("CameraX to fail", () -> ShadowToast.showedToast(camera.getString(R.string.camera_failed)));
        assertTrue(camera.isFinishing());

        // The launcher side is checked by handing it a photo result directly, as the camera screen
        // would on success.
        NotificationPrefs.setAuthToken(app(), StubApi.TOKEN);
        Uri photo = insertImage("camera.jpg", jpeg(todayAt(12, 0), 39.9042, 116.4074), 1000);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(photo));
        List<JSONObject> events = clockMediaEvents(activity);
        // This camera result gets no warning even though its time is 12:00 and its coordinates
        // differ from the given ones; the context passed in had no task window or fence.
        assertEquals("", events.get(0).getJSONArray("items").getJSONObject(0).getString("warningText"));
        assertEquals(1, events.get(events.size() - 1).getInt("successCount"));
    }

    @Test
    public void cameraScreenWithoutPermissionOrLocation() {
        // Built with no intent and without CAMERA granted, so it has no location to show and
        // closes after a permission toast.
        CameraCaptureActivity camera = Robolectric.buildActivity(CameraCaptureActivity.class).setup().get();
        assertEquals("地点 未知位置", ((TextView) camera.findViewById(R.id.camera_watermark_preview)).getText().toString().split("\n")[1]);
        assertEquals(camera.getString(R.string.camera_permission_required), ShadowToast.getTextOfLatestToast());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void recordedVideoIsCopiedToTheGalleryOffTheMainThread() throws Exception {
        CameraCaptureActivity camera = Robolectric.buildActivity(CameraCaptureActivity.class).setup().get();
        File clip = File.createTempFile("clip", ".mp4", camera.getCacheDir());
        // Three known bytes let the test check the gallery copy later.
        Files.write(clip.toPath(), new byte[] {1, 2, 3});
        // CameraX can't record here, so the test hands in the Finalize event that its recorder sends.
        Object audio = cameraX(AudioStats.class, "of", AudioStats.AUDIO_STATE_DISABLED, null, AudioStats.AUDIO_AMPLITUDE_NONE, 0L);
        Object finalize = cameraX(VideoRecordEvent.class, "finalize", new FileOutputOptions.Builder(clip).build(),
                cameraX(RecordingStats.class, "of", 1000L, 3L, audio), cameraX(OutputResults.class, "of", Uri.fromFile(clip)));
        // handleVideoRecordEvent is private, so it is called through reflection with the Finalize
        // event and the recorded file.
        Method handle = CameraCaptureActivity.class.getDeclaredMethod("handleVideoRecordEvent", VideoRecordEvent.class, File.class);
        handle.setAccessible(true);
        handle.invoke(camera, finalize, clip);

        // Done waits while the copy runs, then hands back the gallery's copy of the video.
        camera.findViewById(R.id.camera_done).performClick();
        // The first tap on Done comes while the copy is still running, so no result is set yet.
        assertNull(shadowOf(camera).getResultIntent());
        // The captured count only becomes visible after the copy has reached the gallery, so it
        // serves as the signal to tap Done again.
        await("the gallery copy", () -> camera.findViewById(R.id.camera_captured_count).getVisibility() == View.VISIBLE);
        camera.findViewById(R.id.camera_done).performClick();
        Uri video = shadowOf(camera).getResultIntent().getData();
        // The result points into MediaStore rather than at the cache file, and it holds the same
        // three bytes.
        assertEquals(MediaStore.AUTHORITY, video.getAuthority());
        try (InputStream in = app().getContentResolver().openInputStream(video)) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }
    }

    /** Calls one of CameraX's package-private static factories, as its recorder does. */
    private static Object cameraX(Class<?> type, String name, Object... args) throws Exception {
        // Takes the first declared method with the given name and argument count. Parameter types
        // are not compared, so only the name and the count decide the match.
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        // If no method matches both the name and the argument count, the helper ends in
        // NoSuchMethodException.
        throw new NoSuchMethodException(name);
    }

    private List<JSONObject> pickAndUpload(Uri uri) throws Exception {
        // Granted first so the bridge starts the picker without a permission request. The picker
        // is skipped, and its result goes straight to the launcher with the single URI as data.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        bridge.openClockMediaPicker("album");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return clockMediaEvents(activity);
    }

    /** Answers the activity's last permission request; the given permissions are granted. */
    private void answerPermissions(String... granted) {
        shadowOf(app()).grantPermissions(granted);
        // Only the most recent request is answered, so this must follow the bridge call that made
        // it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // Each result is read back through checkSelfPermission, so an entry is granted (0)
            // only if it was passed in; with no arguments every entry is denied (-1).
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private static Uri insertImage(String name, byte[] bytes, long dateAdded) throws Exception {
        return insertMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, name, "image/jpeg", bytes, dateAdded);
    }

    /** A media store row with its file, as the phone's media scanner would leave it. */
    private static Uri insertMedia(Uri collection, String name, String mimeType, byte[] bytes, long dateAdded) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.SIZE, bytes.length);
        Uri uri = app().getContentResolver().insert(collection, values);
        // DATE_ADDED is applied by a second update after the insert. The album test relies on
        // these values to make one row older than the other.
        ContentValues added = new ContentValues();
        added.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        app().getContentResolver().update(uri, added, null, null);
        // The bytes are written through the content resolver, so reading the URI later returns
        // exactly these bytes.
        try (OutputStream out = app().getContentResolver().openOutputStream(uri)) {
            out.write(bytes);
        }
        return uri;
    }

    /** A small JPEG whose EXIF says when it was taken and, unless latitude is NaN, where. */
    private static byte[] jpeg(long takenAt, double latitude, double longitude) throws Exception {
        File file = File.createTempFile("clock", ".jpg");
        // An 8×8 black RGB image keeps the file small; only its EXIF is read by the code under
        // test.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL,
                new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()).format(takenAt));
        if (!Double.isNaN(latitude)) {
            exif.setLatLong(latitude, longitude);
        }
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    private static String today() {
        // Uses the same yyyy-MM-dd form that the task context's taskDate expects, taken in the
        // default zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(System.currentTimeMillis());
    }
}
