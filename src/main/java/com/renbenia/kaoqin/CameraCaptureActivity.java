/*
 * Runs a full-screen CameraX screen that takes watermarked photos and videos, saves each to the
 * shared media gallery and returns all their URIs to the caller. onCreate reads an optional place
 * name and coordinates from the launching intent, wires the controls and starts a once-per-second
 * clock for the on-screen watermark preview. The camera is bound only after the CAMERA permission
 * check passes. Photos go from ImageCapture to a temp JPEG, which is rotated upright, stamped and
 * copied into MediaStore on a single-thread executor; finished videos are copied, unstamped, on a
 * new thread. The capturing and recordingVideo flags, changed only on the main thread, block mode
 * changes, lens changes and Done while work is in flight.
 */
package com.renbenia.kaoqin;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FallbackStrategy;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.exifinterface.media.ExifInterface;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraCaptureActivity extends AppCompatActivity {

    /**
     * Intent extra keys the caller sets to seed the watermark. The name has its newlines
     * flattened, and each coordinate is kept only when it is present and finite.
     */
    public static final String EXTRA_WATERMARK_LOCATION_NAME =
        "extra_watermark_location_name";
    public static final String EXTRA_WATERMARK_LATITUDE =
        "extra_watermark_latitude";
    public static final String EXTRA_WATERMARK_LONGITUDE =
        "extra_watermark_longitude";

    /**
     * One worker thread runs photo watermarking and the gallery copy, so the post-processing of
     * two photos never overlaps; onDestroy shuts it down.
     */
    private final ExecutorService cameraExecutor = Executors.newSingleThreadExecutor();
    /**
     * Parallel lists: capturedMimeTypes.get(i) is the type of capturedUris.get(i). Both are
     * appended together, on the main thread, in the order captures finish.
     */
    private final ArrayList<Uri> capturedUris = new ArrayList<>();
    private final ArrayList<String> capturedMimeTypes = new ArrayList<>();
    /**
     * A main-looper handler drives both the watermark clock and the recording timer; each runnable
     * re-posts itself every 1000 ms until removed.
     */
    private final Handler watermarkClockHandler = new Handler(Looper.getMainLooper());
    private final Runnable watermarkClockRunnable = new Runnable() {
        @Override
        public void run() {
            updateWatermarkPreview();
            watermarkClockHandler.postDelayed(this, 1000L);
        }
    };
    /**
     * Stops re-posting itself once recordingVideo is false, so the loop also ends by itself after
     * a recording finalizes.
     */
    private final Runnable recordingTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (!recordingVideo) {
                return;
            }
            updateRecordingTimer();
            watermarkClockHandler.postDelayed(this, 1000L);
        }
    };

    private PreviewView previewView;
    private View overlayView;
    private View loadingView;
    private View captureButton;
    private TextView switchCameraView;
    private TextView doneView;
    private TextView loadingTextView;
    private TextView watermarkPreviewView;
    private TextView capturedCountView;
    private TextView modePhotoView;
    private TextView modeVideoView;
    private TextView recordingTimerView;
    private View captureInnerView;
    private ProcessCameraProvider cameraProvider;
    private ImageCapture imageCapture;
    private VideoCapture<Recorder> videoCapture;
    private Recording activeRecording;
    /**
     * True while a photo is taken and processed, while a video records, and while a finished video
     * is copied. It gates lens switching, mode switching, new captures and Done.
     */
    private boolean capturing;
    private boolean videoMode;
    private boolean recordingVideo;
    /**
     * Starts as the back lens, is replaced in initializeCamera, and is flipped by switchCamera and
     * by bindCamera's fallback.
     */
    private int lensFacing = CameraSelector.LENS_FACING_BACK;
    private String watermarkLocationName = "";
    /**
     * NaN means no coordinate; buildCoordinateLine drops the line unless both values are finite.
     */
    private double watermarkLatitude = Double.NaN;
    private double watermarkLongitude = Double.NaN;
    /**
     * Wall-clock milliseconds at the start of recording; updateRecordingTimer derives the elapsed
     * time from it.
     */
    private long recordingStartedAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout draw behind the system bars; the insets listener below then pads the
        // overlay so the controls stay clear of them.
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(
            getWindow(),
            false
        );
        setContentView(R.layout.activity_camera_capture);

        previewView = findViewById(R.id.camera_preview);
        overlayView = findViewById(R.id.camera_overlay);
        loadingView = findViewById(R.id.camera_loading_layout);
        captureButton = findViewById(R.id.camera_capture_button);
        switchCameraView = findViewById(R.id.camera_switch);
        doneView = findViewById(R.id.camera_done);
        loadingTextView = findViewById(R.id.camera_loading_text);
        watermarkPreviewView = findViewById(R.id.camera_watermark_preview);
        capturedCountView = findViewById(R.id.camera_captured_count);
        modePhotoView = findViewById(R.id.camera_mode_photo);
        modeVideoView = findViewById(R.id.camera_mode_video);
        recordingTimerView = findViewById(R.id.camera_recording_timer);
        captureInnerView = findViewById(R.id.camera_capture_inner);
        Intent intent = getIntent();
        // A null intent or a missing extra becomes an empty name, which buildLocationLine later
        // replaces with the unknown-location text.
        watermarkLocationName = sanitizeWatermarkLocation(
            intent == null ? null : intent.getStringExtra(
                EXTRA_WATERMARK_LOCATION_NAME
            )
        );
        // The hasExtra check plus isFinite leaves the NaN default for a missing extra, or for a
        // NaN or infinite value.
        if (intent != null && intent.hasExtra(EXTRA_WATERMARK_LATITUDE)) {
            double latitude =
                intent.getDoubleExtra(EXTRA_WATERMARK_LATITUDE, Double.NaN);
            if (Double.isFinite(latitude)) {
                watermarkLatitude = latitude;
            }
        }
        if (intent != null && intent.hasExtra(EXTRA_WATERMARK_LONGITUDE)) {
            double longitude =
                intent.getDoubleExtra(EXTRA_WATERMARK_LONGITUDE, Double.NaN);
            if (Double.isFinite(longitude)) {
                watermarkLongitude = longitude;
            }
        }
        // Keeps the left and right padding and sets top and bottom to the bar and cutout insets
        // plus 12 dp and 24 dp. For example, a 96 px top inset at density 3 gives 96 + 36 = 132
        // px. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(overlayView, (view, insets) -> {
            Insets safeInsets =
                insets.getInsets(
                    WindowInsetsCompat.Type.statusBars() |
                    WindowInsetsCompat.Type.navigationBars() |
                    WindowInsetsCompat.Type.displayCutout()
                );
            view.setPadding(
                view.getPaddingLeft(),
                safeInsets.top + dp(12),
                view.getPaddingRight(),
                safeInsets.bottom + dp(24)
            );
            return insets;
        });
        // Forces a first inset pass so the padding applies before any later inset change.
        ViewCompat.requestApplyInsets(overlayView);

        findViewById(R.id.camera_close).setOnClickListener(v -> finish());
        switchCameraView.setOnClickListener(v -> switchCamera());
        doneView.setOnClickListener(v -> deliverCaptureResults());
        modePhotoView.setOnClickListener(v -> setCaptureMode(false));
        modeVideoView.setOnClickListener(v -> setCaptureMode(true));
        // One shutter button serves both modes: in video mode it starts or stops recording,
        // otherwise it takes a photo.
        captureButton.setOnClickListener(v -> {
            if (videoMode) {
                toggleVideoRecording();
            } else {
                capturePhoto();
            }
        });
        // The views and the clock start before the permission check; if the activity finishes
        // there, onDestroy removes the clock callbacks.
        updateCaptureModeViews();
        updateCapturedCount();
        updateWatermarkPreview();
        watermarkClockHandler.post(watermarkClockRunnable);

        // The permission is only checked, not requested. Without it the camera is never bound and
        // the screen closes.
        if (
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED
        ) {
            showToast(getString(R.string.camera_permission_required));
            finish();
            return;
        }
        initializeCamera();
    }

    private void initializeCamera() {
        // The loading overlay stays up until bindCamera hides it, or until a failure closes the
        // screen.
        setLoadingState(true, getString(R.string.camera_loading));
        ListenableFuture<ProcessCameraProvider> future =
            ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so cameraProvider, the lens and the views are
        // only touched on the UI thread.
        future.addListener(
            () -> {
                try {
                    cameraProvider = future.get();
                    // Prefers the back camera and uses the front one only when no back camera
                    // exists.
                    lensFacing = cameraProvider.hasCamera(
                        CameraSelector.DEFAULT_BACK_CAMERA
                    )
                        ? CameraSelector.LENS_FACING_BACK
                        : CameraSelector.LENS_FACING_FRONT;
                    bindCamera();
                } catch (Exception e) {
                    // Reached when getting the provider throws; bindCamera catches its own
                    // failures separately.
                    setLoadingState(false, getString(R.string.camera_loading));
                    showToast(getString(R.string.camera_failed));
                    finish();
                }
            },
            ContextCompat.getMainExecutor(this)
        );
    }

    private void bindCamera() {
        if (cameraProvider == null) {
            return;
        }
        try {
            CameraSelector cameraSelector =
                new CameraSelector.Builder()
                    .requireLensFacing(lensFacing)
                    .build();
            // If the requested lens is missing, it flips to the other lens once without checking
            // again. If neither exists, bindToLifecycle throws into the catch below and the screen
            // closes.
            if (!cameraProvider.hasCamera(cameraSelector)) {
                lensFacing = lensFacing == CameraSelector.LENS_FACING_BACK
                    ? CameraSelector.LENS_FACING_FRONT
                    : CameraSelector.LENS_FACING_BACK;
                cameraSelector =
                    new CameraSelector.Builder()
                        .requireLensFacing(lensFacing)
                        .build();
            }
            // Each call builds new use cases and replaces imageCapture and videoCapture, so a lens
            // switch also drops the old instances.
            Preview preview = new Preview.Builder().build();
            imageCapture =
                new ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .setTargetRotation(resolveDisplayRotation())
                    .build();
            // Asks for HD. If the device lacks it, the fallback tries qualities above HD first and
            // then those below.
            Recorder recorder =
                new Recorder.Builder()
                    .setQualitySelector(
                        QualitySelector.from(
                            Quality.HD,
                            FallbackStrategy.higherQualityOrLowerThan(
                                Quality.HD
                            )
                        )
                    )
                    .build();
            videoCapture = VideoCapture.withOutput(recorder);
            // unbindAll releases the previous lens's use cases before preview, photo and video are
            // bound together to this activity's lifecycle.
            cameraProvider.unbindAll();
            cameraProvider.bindToLifecycle(
                this,
                cameraSelector,
                preview,
                imageCapture,
                videoCapture
            );
            // The preview surface is attached after binding, which hands frames to the
            // PreviewView.
            preview.setSurfaceProvider(previewView.getSurfaceProvider());
            // Re-evaluates the switch button now that the available lenses are known.
            updateSwitchCameraState();
            setLoadingState(false, getString(R.string.camera_loading));
        } catch (Exception e) {
            setLoadingState(false, getString(R.string.camera_loading));
            showToast(getString(R.string.camera_failed));
            finish();
        }
    }

    private void switchCamera() {
        // Honors the button's enabled state as well as the flags, so a device with one lens, or a
        // busy capture, can't trigger a rebind.
        if (
            capturing ||
                recordingVideo ||
                cameraProvider == null ||
                switchCameraView == null ||
                !switchCameraView.isEnabled()
        ) {
            return;
        }
        // Flips the lens and rebinds; bindCamera flips it back if the new lens turns out to be
        // missing.
        lensFacing = lensFacing == CameraSelector.LENS_FACING_BACK
            ? CameraSelector.LENS_FACING_FRONT
            : CameraSelector.LENS_FACING_BACK;
        bindCamera();
    }

    private void updateSwitchCameraState() {
        if (cameraProvider == null || switchCameraView == null) {
            return;
        }
        // Both stay false if hasCamera throws, which leaves the switch disabled. It is enabled
        // only when both lenses exist and no capture is in flight; disabled it is shown at 0.45
        // alpha.
        boolean hasBack = false;
        boolean hasFront = false;
        try {
            hasBack = cameraProvider.hasCamera(
                CameraSelector.DEFAULT_BACK_CAMERA
            );
            hasFront = cameraProvider.hasCamera(
                CameraSelector.DEFAULT_FRONT_CAMERA
            );
        } catch (Exception ignored) {
        }
        boolean enabled = hasBack && hasFront && !capturing && !recordingVideo;
        switchCameraView.setEnabled(enabled);
        switchCameraView.setAlpha(enabled ? 1f : 0.45f);
    }

    private void setCaptureMode(boolean nextVideoMode) {
        // The mode can't change mid-capture, so the shutter's meaning is fixed until the current
        // work ends.
        if (capturing || recordingVideo) {
            return;
        }
        videoMode = nextVideoMode;
        updateCaptureModeViews();
    }

    private void updateCaptureModeViews() {
        if (modePhotoView != null) {
            modePhotoView.setSelected(!videoMode);
        }
        if (modeVideoView != null) {
            modeVideoView.setSelected(videoMode);
        }
        if (captureInnerView != null) {
            // Picks the inner shutter drawable by priority: recording first, then video mode, then
            // photo.
            captureInnerView.setBackgroundResource(
                recordingVideo
                    ? R.drawable.bg_camera_recording_inner
                    : videoMode
                        ? R.drawable.bg_camera_capture_video_inner
                        : R.drawable.bg_camera_capture_inner
            );
        }
        // Only hides the timer; updateRecordingTimer shows it again while recording.
        if (recordingTimerView != null && !recordingVideo) {
            recordingTimerView.setVisibility(View.GONE);
        }
    }

    private void capturePhoto() {
        // Ignores taps while a capture is in flight. capturing is set only after the temp file
        // exists, so a file failure leaves the state untouched.
        if (capturing || imageCapture == null) {
            return;
        }
        java.io.File outputFile;
        try {
            outputFile = createTempImageFile();
        } catch (Exception e) {
            showToast(getString(R.string.camera_failed));
            return;
        }
        capturing = true;
        // The button stays disabled and the processing overlay stays visible until one of the
        // callbacks below resets them.
        captureButton.setEnabled(false);
        setLoadingState(true, getString(R.string.camera_processing));
        ImageCapture.OutputFileOptions options =
            new ImageCapture.OutputFileOptions.Builder(outputFile).build();
        // The callbacks run on the main executor; the slow bitmap and copy work is handed to
        // cameraExecutor.
        imageCapture.takePicture(
            options,
            ContextCompat.getMainExecutor(this),
            new ImageCapture.OnImageSavedCallback() {
                @Override
                public void onImageSaved(
                    @NonNull ImageCapture.OutputFileResults outputFileResults
                ) {
                    cameraExecutor.execute(
                        () -> {
                            try {
                                // Order matters: the temp JPEG is rewritten with the watermark
                                // before the copy, so the gallery item carries it.
                                applyWatermarkToPhoto(outputFile);
                                Uri uri = savePhotoToGallery(outputFile);
                                // If the gallery insert fails, the caller gets a FileProvider URI
                                // for the cache file instead, and the temp file stays in place.
                                if (uri == null) {
                                    uri = FileProvider.getUriForFile(
                                        CameraCaptureActivity.this,
                                        getString(R.string.file_provider_authority),
                                        outputFile
                                    );
                                }
                                Uri finalUri = uri;
                                // The list appends and the flag reset go back to the UI thread,
                                // where deliverCaptureResults reads them.
                                runOnUiThread(() -> {
                                    capturedUris.add(finalUri);
                                    capturedMimeTypes.add("image/jpeg");
                                    capturing = false;
                                    captureButton.setEnabled(true);
                                    setLoadingState(
                                        false,
                                        getString(R.string.camera_loading)
                                    );
                                    updateCapturedCount();
                                });
                            } catch (Exception e) {
                                runOnUiThread(() -> {
                                    capturing = false;
                                    captureButton.setEnabled(true);
                                    setLoadingState(
                                        false,
                                        getString(R.string.camera_loading)
                                    );
                                    showToast(getString(R.string.camera_failed));
                                });
                            }
                        }
                    );
                }

                @Override
                public void onError(@NonNull ImageCaptureException exception) {
                    // onError already runs on the main executor, so the UI is reset directly.
                    capturing = false;
                    captureButton.setEnabled(true);
                    setLoadingState(false, getString(R.string.camera_loading));
                    showToast(getString(R.string.camera_failed));
                }
            }
        );
    }

    private void toggleVideoRecording() {
        // While recording, the shutter stops the recording; otherwise it starts one.
        if (recordingVideo) {
            stopVideoRecording();
            return;
        }
        startVideoRecording();
    }

    private void startVideoRecording() {
        // The capturing check blocks a start while a photo, or the copy of the previous video, is
        // still being processed.
        if (capturing || videoCapture == null) {
            return;
        }
        java.io.File outputFile;
        try {
            outputFile = createTempVideoFile();
        } catch (Exception e) {
            showToast(getString(R.string.camera_video_failed));
            return;
        }
        // recordingVideo drives the shutter look and the timer, while capturing blocks the other
        // actions; both clear on Finalize.
        recordingVideo = true;
        capturing = true;
        recordingStartedAt = System.currentTimeMillis();
        updateCaptureModeViews();
        if (captureButton != null) {
            // The button stays enabled while recording so the next tap can stop it.
            captureButton.setEnabled(true);
        }
        updateRecordingTimer();
        // Removing the runnable before posting it keeps a single timer loop.
        watermarkClockHandler.removeCallbacks(recordingTimerRunnable);
        watermarkClockHandler.post(recordingTimerRunnable);
        updateSwitchCameraState();
        FileOutputOptions options =
            new FileOutputOptions.Builder(outputFile).build();
        // Audio is not enabled on this pending recording. Events arrive on the main executor
        // together with this call's outputFile, which Finalize uses.
        activeRecording =
            videoCapture
                .getOutput()
                .prepareRecording(this, options)
                .start(
                    ContextCompat.getMainExecutor(this),
                    event -> handleVideoRecordEvent(event, outputFile)
                );
    }

    /**
     * stop() only requests the end. The flags stay set until the Finalize event arrives, and the
     * button is disabled and the overlay shown in the meantime.
     */
    private void stopVideoRecording() {
        if (activeRecording != null) {
            activeRecording.stop();
            activeRecording = null;
        }
        if (captureButton != null) {
            captureButton.setEnabled(false);
        }
        setLoadingState(true, getString(R.string.camera_video_processing));
    }

    private void handleVideoRecordEvent(
        VideoRecordEvent event,
        java.io.File outputFile
    ) {
        // Status events arrive repeatedly during recording; each one refreshes the timer text.
        if (event instanceof VideoRecordEvent.Status) {
            updateRecordingTimer();
            return;
        }
        // Finalize is the terminal event. The recording state is cleared before the error check,
        // so the UI recovers on failure too.
        if (event instanceof VideoRecordEvent.Finalize) {
            VideoRecordEvent.Finalize finalize =
                (VideoRecordEvent.Finalize) event;
            activeRecording = null;
            recordingVideo = false;
            capturing = false;
            watermarkClockHandler.removeCallbacks(recordingTimerRunnable);
            if (captureButton != null) {
                captureButton.setEnabled(true);
            }
            setLoadingState(false, getString(R.string.camera_loading));
            updateCaptureModeViews();
            updateSwitchCameraState();
            // On error the temp file is deleted and nothing is added to the results.
            if (finalize.hasError()) {
                if (outputFile != null) {
                    outputFile.delete();
                }
                showToast(getString(R.string.camera_video_failed));
                return;
            }
            // As for photos, the gallery copy runs off the main thread, since a long video takes a
            // while to copy. capturing and the processing overlay stay until its URI is added, so
            // Done can't deliver the results without it.
            capturing = true;
            setLoadingState(true, getString(R.string.camera_video_processing));
            // A plain new thread does the copy, separate from cameraExecutor, so a queued photo
            // and a video copy may run at the same time.
            new Thread(() -> {
                Uri uri = saveVideoToGallery(outputFile);
                // Same fallback as for photos: if the gallery insert fails, the URI points at the
                // cache file.
                if (uri == null) {
                    uri = FileProvider.getUriForFile(
                        this,
                        getString(R.string.file_provider_authority),
                        outputFile
                    );
                }
                Uri finalUri = uri;
                runOnUiThread(() -> {
                    capturedUris.add(finalUri);
                    capturedMimeTypes.add("video/mp4");
                    capturing = false;
                    setLoadingState(false, getString(R.string.camera_loading));
                    updateCapturedCount();
                });
            }).start();
        }
    }

    private void updateRecordingTimer() {
        if (recordingTimerView == null || !recordingVideo) {
            return;
        }
        // Integer division floors the elapsed time, and the max keeps a clock that moved backwards
        // from going negative. For example, 125,400 ms gives 125 s, shown as 02:05.
        long elapsedSeconds = Math.max(
            0L,
            (System.currentTimeMillis() - recordingStartedAt) / 1000L
        );
        long minutes = elapsedSeconds / 60L;
        long seconds = elapsedSeconds % 60L;
        recordingTimerView.setVisibility(View.VISIBLE);
        // Minutes are not capped at 59, so an 3,700-second recording shows 61:40.
        recordingTimerView.setText(
            String.format(Locale.CHINA, "录制中 %02d:%02d", minutes, seconds)
        );
    }

    private void deliverCaptureResults() {
        // Done during recording only stops it. The user must tap again after Finalize and the copy
        // finish, because capturing blocks delivery until then.
        if (recordingVideo) {
            stopVideoRecording();
            return;
        }
        if (capturing) {
            return;
        }
        if (capturedUris.isEmpty()) {
            showToast(getString(R.string.camera_empty_done));
            return;
        }
        Intent output = new Intent();
        // The first URI is both the intent data and the first clip item; the rest follow in
        // capture order.
        output.setData(capturedUris.get(0));
        // The clip description lists the MIME types present, as built by buildClipMimeTypes.
        String[] clipMimeTypes = buildClipMimeTypes();
        android.content.ClipData clipData = new android.content.ClipData(
            new android.content.ClipDescription(
                "captured_media",
                clipMimeTypes
            ),
            new android.content.ClipData.Item(capturedUris.get(0))
        );
        for (int i = 1; i < capturedUris.size(); i++) {
            clipData.addItem(
                new android.content.ClipData.Item(capturedUris.get(i))
            );
        }
        output.setClipData(clipData);
        // The read grant applies to the data URI and to every clip item, so the caller can open
        // gallery and FileProvider URIs alike.
        output.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        setResult(RESULT_OK, output);
        finish();
    }

    private String[] buildClipMimeTypes() {
        boolean hasPhoto = false;
        boolean hasVideo = false;
        // Any type not starting with "video/", including null, counts as a photo. For example,
        // ["image/jpeg", "video/mp4"] yields both types, ["video/mp4"] yields only video, and an
        // empty list falls through to image/jpeg.
        for (String mimeType : capturedMimeTypes) {
            String safeMime = mimeType == null ? "" : mimeType;
            if (safeMime.startsWith("video/")) {
                hasVideo = true;
            } else {
                hasPhoto = true;
            }
        }
        if (hasPhoto && hasVideo) {
            return new String[] {
                "image/jpeg",
                "video/mp4",
            };
        }
        if (hasVideo) {
            return new String[] { "video/mp4" };
        }
        return new String[] { "image/jpeg" };
    }

    private void updateCapturedCount() {
        int count = capturedUris.size();
        if (capturedCountView != null) {
            // The badge is hidden at zero. Done is only dimmed to 0.55 alpha and stays clickable,
            // where it shows the empty-result toast.
            capturedCountView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            if (count > 0) {
                capturedCountView.setText(
                    getString(R.string.camera_captured_count, count)
                );
            }
        }
        if (doneView != null) {
            doneView.setAlpha(count > 0 ? 1f : 0.55f);
        }
        // Called when a capture ends, so the switch button re-enables once capturing has been
        // cleared.
        updateSwitchCameraState();
    }

    /**
     * Runs on cameraExecutor. It decodes the saved JPEG, rotates the pixels by the EXIF angle,
     * makes a mutable copy, draws the watermark, and recompresses at quality 95 over the same
     * file.
     */
    private void applyWatermarkToPhoto(java.io.File outputFile) throws Exception {
        Bitmap decoded =
            BitmapFactory.decodeFile(outputFile.getAbsolutePath());
        if (decoded == null) {
            throw new IllegalStateException("decode bitmap failed");
        }
        ExifInterface exif =
            new ExifInterface(outputFile.getAbsolutePath());
        int orientation = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        );
        Bitmap rotated =
            rotateBitmap(decoded, exifOrientationToDegrees(orientation));
        // Recycles each intermediate bitmap as soon as it is replaced; rotateBitmap returns the
        // same object when the angle is 0, which is why identity is compared.
        if (rotated != decoded) {
            decoded.recycle();
        }
        // Canvas needs a mutable bitmap, so an immutable result is copied to ARGB_8888.
        Bitmap mutable = rotated.isMutable()
            ? rotated
            : rotated.copy(Bitmap.Config.ARGB_8888, true);
        if (mutable == null) {
            if (rotated != decoded) {
                rotated.recycle();
            }
            throw new IllegalStateException("copy bitmap failed");
        }
        if (mutable != rotated) {
            rotated.recycle();
        }
        Canvas canvas = new Canvas(mutable);
        drawWatermark(canvas, mutable.getWidth(), mutable.getHeight());
        // append=false truncates the temp file, and the finally block frees the last bitmap even
        // if compress fails.
        try (FileOutputStream outputStream =
                new FileOutputStream(outputFile, false)) {
            if (!mutable.compress(
                Bitmap.CompressFormat.JPEG,
                95,
                outputStream
            )) {
                throw new IllegalStateException("compress bitmap failed");
            }
            outputStream.flush();
        } finally {
            mutable.recycle();
        }
        // Pixels are already rotated upright, so reset the EXIF orientation.
        exif = new ExifInterface(outputFile.getAbsolutePath());
        exif.setAttribute(
            ExifInterface.TAG_ORIENTATION,
            String.valueOf(ExifInterface.ORIENTATION_NORMAL)
        );
        // Writes the orientation tag back into the JPEG that was just compressed, leaving the
        // pixels unchanged.
        exif.saveAttributes();
    }

    private void drawWatermark(Canvas canvas, int width, int height) {
        // Sizes scale with the shorter side and are clamped. For a 3000x4000 photo, 114 is clamped
        // to a 72 title, a body of 54.72, a gap of 17.28, horizontal padding 44, vertical padding
        // 34 and radius 36. For 640x480, 18.24 is clamped to a title of 34 and a gap of 10.
        float titleSize = clamp(
            Math.min(width, height) * 0.038f,
            34f,
            72f
        );
        float bodySize = titleSize * 0.76f;
        float lineGap = clamp(titleSize * 0.24f, 10f, 20f);
        float horizontalPadding = clamp(titleSize * 0.68f, 22f, 44f);
        float verticalPadding = clamp(titleSize * 0.56f, 18f, 34f);
        float radius = clamp(titleSize * 0.72f, 18f, 36f);
        // Text wraps at 76% of the image width, and the box sits bottom-left with margins of 4.5%
        // of the width and the height.
        float maxTextWidth = width * 0.76f;
        float marginX = width * 0.045f;
        float marginY = height * 0.045f;
        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.argb(196, 9, 17, 30));
        Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setFakeBoldText(true);
        titlePaint.setTextSize(titleSize);
        Paint bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bodyPaint.setColor(Color.argb(246, 245, 247, 250));
        bodyPaint.setTextSize(bodySize);
        // The time line uses the bold title paint; the location and coordinate lines use the body
        // paint, and the coordinate line is added only when both values are known.
        ArrayList<WatermarkLine> lines = new ArrayList<>();
        appendWrappedLines(
            lines,
            titlePaint,
            buildTimeLine(new Date()),
            maxTextWidth
        );
        appendWrappedLines(
            lines,
            bodyPaint,
            buildLocationLine(),
            maxTextWidth
        );
        String coordinateLine = buildCoordinateLine();
        if (!TextUtils.isEmpty(coordinateLine)) {
            appendWrappedLines(
                lines,
                bodyPaint,
                coordinateLine,
                maxTextWidth
            );
        }
        if (lines.isEmpty()) {
            return;
        }
        float contentWidth = 0f;
        float contentHeight = 0f;
        // The box width is the widest line. The height adds each line's ascent-to-descent span,
        // plus a gap between lines but not after the last.
        for (int i = 0; i < lines.size(); i++) {
            WatermarkLine line = lines.get(i);
            contentWidth = Math.max(
                contentWidth,
                line.paint.measureText(line.text)
            );
            Paint.FontMetrics metrics = line.paint.getFontMetrics();
            contentHeight += (metrics.descent - metrics.ascent);
            if (i < lines.size() - 1) {
                contentHeight += lineGap;
            }
        }
        // The box is content plus twice the padding each way, with its bottom edge at height minus
        // marginY.
        RectF background =
            new RectF(
                marginX,
                height - marginY - (contentHeight + verticalPadding * 2f),
                marginX + contentWidth + horizontalPadding * 2f,
                height - marginY
            );
        canvas.drawRoundRect(
            background,
            radius,
            radius,
            backgroundPaint
        );
        float startX = background.left + horizontalPadding;
        float cursorY = background.top + verticalPadding;
        for (int i = 0; i < lines.size(); i++) {
            WatermarkLine line = lines.get(i);
            Paint.FontMetrics metrics = line.paint.getFontMetrics();
            // Ascent is negative, so the baseline sits -ascent below the cursor. The cursor then
            // moves past descent and the gap, matching the measuring loop.
            float baseline = cursorY + (-metrics.ascent);
            canvas.drawText(line.text, startX, baseline, line.paint);
            cursorY = baseline + metrics.descent;
            if (i < lines.size() - 1) {
                cursorY += lineGap;
            }
        }
    }

    /**
     * Greedy wrap: breakText returns how many leading characters fit in maxWidth, and that segment
     * and the remainder are trimmed. The loop ends if nothing fits or a segment trims to empty,
     * and any remaining text is then not added.
     */
    private void appendWrappedLines(
        ArrayList<WatermarkLine> target,
        Paint paint,
        String text,
        float maxWidth
    ) {
        if (paint == null) {
            return;
        }
        String remaining = (text == null ? "" : text).trim();
        if (remaining.isEmpty()) {
            return;
        }
        while (!remaining.isEmpty()) {
            int count = paint.breakText(remaining, true, maxWidth, null);
            if (count <= 0) {
                break;
            }
            String segment = remaining.substring(0, count).trim();
            if (segment.isEmpty()) {
                break;
            }
            target.add(new WatermarkLine(segment, paint));
            remaining = remaining.substring(count).trim();
        }
    }

    /**
     * The prefix and a space, then the date as year-month-day and the time as 24-hour
     * hours:minutes:seconds; a null date means the current time.
     */
    private String buildTimeLine(Date now) {
        return getString(R.string.watermark_time_prefix)
            + " "
            + String.format(
                Locale.CHINA,
                "%1$tF %1$tT",
                now == null ? new Date() : now
            );
    }

    /**
     * Re-sanitizes the stored name and uses the unknown-location string when it is empty.
     */
    private String buildLocationLine() {
        String locationName =
            sanitizeWatermarkLocation(watermarkLocationName);
        if (TextUtils.isEmpty(locationName)) {
            locationName = getString(R.string.watermark_location_unknown);
        }
        return getString(R.string.watermark_location_prefix)
            + " "
            + locationName;
    }

    /**
     * Needs both values finite. It shows latitude then longitude, each with six decimals;
     * otherwise it returns an empty string, which callers skip.
     */
    private String buildCoordinateLine() {
        if (
            !Double.isFinite(watermarkLatitude) ||
                !Double.isFinite(watermarkLongitude)
        ) {
            return "";
        }
        return getString(R.string.watermark_coordinate_prefix)
            + " "
            + String.format(
                Locale.CHINA,
                "%.6f, %.6f",
                watermarkLatitude,
                watermarkLongitude
            );
    }

    /**
     * The preview shows the same lines as the photo watermark, joined by newlines and without
     * width wrapping.
     */
    private void updateWatermarkPreview() {
        StringBuilder builder = new StringBuilder();
        builder.append(buildTimeLine(new Date()));
        builder.append('\n');
        builder.append(buildLocationLine());
        String coordinateLine = buildCoordinateLine();
        if (!TextUtils.isEmpty(coordinateLine)) {
            builder.append('\n');
            builder.append(coordinateLine);
        }
        watermarkPreviewView.setText(builder.toString());
    }

    /**
     * Null becomes empty, and only '\n' is replaced, by a space, before trimming.
     */
    private String sanitizeWatermarkLocation(String value) {
        return (value == null ? "" : value)
            .replace('\n', ' ')
            .trim();
    }

    /**
     * getDisplay is null before the view is attached, in which case rotation 0 is assumed.
     */
    private int resolveDisplayRotation() {
        android.view.Display display = previewView.getDisplay();
        return display != null
            ? display.getRotation()
            : Surface.ROTATION_0;
    }

    /**
     * Prefers the external cache and falls back to internal cache. createTempFile inserts random
     * characters after the timestamp, so two shots in the same second get different files.
     */
    private java.io.File createTempImageFile() throws Exception {
        java.io.File root = getExternalCacheDir();
        if (root == null) {
            root = getCacheDir();
        }
        String stamp = String.format(
            Locale.CHINA,
            "%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS",
            new Date()
        );
        return java.io.File.createTempFile("YY_CAMERA_" + stamp + "_", ".jpg", root);
    }

    private java.io.File createTempVideoFile() throws Exception {
        java.io.File root = getExternalCacheDir();
        if (root == null) {
            root = getCacheDir();
        }
        String stamp = String.format(
            Locale.CHINA,
            "%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS",
            new Date()
        );
        return java.io.File.createTempFile(
            "YY_CAMERA_VIDEO_" + stamp + "_",
            ".mp4",
            root
        );
    }

    /**
     * Inserts a MediaStore row and copies the file into it. On Q and later the row goes to
     * Pictures plus a fixed album subfolder and stays pending until the copy ends. Any failure
     * deletes the row and returns null, so the caller falls back to FileProvider.
     */
    private Uri savePhotoToGallery(java.io.File source) {
        if (source == null || !source.isFile()) {
            return null;
        }
        String stamp = String.format(
            Locale.CHINA,
            "%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS",
            new Date()
        );
        String displayName = "YY_KAOQIN_" + stamp + ".jpg";
        android.content.ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(
            MediaStore.MediaColumns.DATE_TAKEN,
            System.currentTimeMillis()
        );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/示例相册"
            );
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        }
        Uri targetUri = null;
        try {
            targetUri = resolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
            );
            if (targetUri == null) {
                return null;
            }
            try (FileInputStream inputStream = new FileInputStream(source);
                 java.io.OutputStream outputStream =
                        resolver.openOutputStream(targetUri)) {
                if (outputStream == null) {
                    throw new IllegalStateException(
                        "open gallery output failed"
                    );
                }
                // Streams the file in 8 KB chunks, so the JPEG is never fully loaded into memory.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, count);
                }
                outputStream.flush();
            }
            // Clearing IS_PENDING publishes the item to other apps; before Q the pending flag was
            // never set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values = new ContentValues();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(targetUri, values, null, null);
            }
            return targetUri;
        } catch (Exception e) {
            if (targetUri != null) {
                try {
                    resolver.delete(targetUri, null, null);
                } catch (Exception ignored) {
                    // ignore
                }
            }
            return null;
        }
    }

    /**
     * Mirrors savePhotoToGallery but targets the video collection and Movies with the same album
     * subfolder, so it follows the same pending and cleanup rules.
     */
    private Uri saveVideoToGallery(java.io.File source) {
        if (source == null || !source.isFile()) {
            return null;
        }
        String stamp = String.format(
            Locale.CHINA,
            "%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS",
            new Date()
        );
        String displayName = "YY_KAOQIN_VIDEO_" + stamp + ".mp4";
        android.content.ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(
            MediaStore.MediaColumns.DATE_TAKEN,
            System.currentTimeMillis()
        );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_MOVIES + "/示例相册"
            );
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        }
        Uri targetUri = null;
        try {
            targetUri = resolver.insert(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                values
            );
            if (targetUri == null) {
                return null;
            }
            try (FileInputStream inputStream = new FileInputStream(source);
                 java.io.OutputStream outputStream =
                        resolver.openOutputStream(targetUri)) {
                if (outputStream == null) {
                    throw new IllegalStateException(
                        "open video gallery output failed"
                    );
                }
                byte[] buffer = new byte[8192];
                int count;
                while ((count = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, count);
                }
                outputStream.flush();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values = new ContentValues();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(targetUri, values, null, null);
            }
            return targetUri;
        } catch (Exception e) {
            if (targetUri != null) {
                try {
                    resolver.delete(targetUri, null, null);
                } catch (Exception ignored) {
                    // ignore
                }
            }
            return null;
        }
    }

    private Bitmap rotateBitmap(Bitmap source, int rotationDegrees) {
        // A null bitmap or a 0° angle returns the input itself, which applyWatermarkToPhoto uses
        // to decide what to recycle.
        if (source == null || rotationDegrees == 0) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees);
        // The matrix rotates the whole bitmap, with filtering on; at 90° or 270° the result's
        // width and height are swapped.
        return Bitmap.createBitmap(
            source,
            0,
            0,
            source.getWidth(),
            source.getHeight(),
            matrix,
            true
        );
    }

    private int exifOrientationToDegrees(int orientation) {
        // Only the three pure rotations map to angles. Mirrored or transposed orientations return
        // 0, and their flips are not applied to the pixels.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        }
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        }
        if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    private void setLoadingState(boolean loading, String message) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        // An empty message keeps the previous loading text, and visibility still toggles.
        if (!TextUtils.isEmpty(message)) {
            loadingTextView.setText(message);
        }
    }

    private float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private int dp(int value) {
        // Converts dp to rounded pixels; for example, 24 dp at density 2.75 gives 66 px.
        return Math.round(
            value * getResources().getDisplayMetrics().density
        );
    }

    private void showToast(String message) {
        // A missing string resource value yields no toast.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // An active recording is stopped so the file is finalized. Its Finalize event may still
        // arrive after teardown.
        if (activeRecording != null) {
            try {
                activeRecording.stop();
            } catch (Exception ignored) {
                // ignore
            }
            activeRecording = null;
        }
        // Clears both the clock and the timer runnables from the shared handler.
        watermarkClockHandler.removeCallbacksAndMessages(null);
        watermarkClockHandler.removeCallbacks(recordingTimerRunnable);
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
        // shutdownNow interrupts the photo processing that is running and discards any that is
        // queued; the video copy thread is not stopped.
        cameraExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Pairs a wrapped text segment with the paint used to measure and draw it, so lines of
     * different sizes share one box.
     */
    private static final class WatermarkLine {

        final String text;
        final Paint paint;

        WatermarkLine(String text, Paint paint) {
            this.text = text;
            this.paint = paint;
        }
    }
}
