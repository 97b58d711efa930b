/*
 * Runs a CameraX screen in which a long press on the capture button or the volume-down key starts
 * per-frame analysis, and releasing it takes a photo. Preview and ImageCapture are always bound
 * together by bindCaptureUseCases. ImageAnalysis is bound separately by startAnalysis, and only
 * while capturing is true; restartCamera rebinds both after a lens, flash, permission or resume
 * change. Each analysed frame goes to a FaceDetectorProcessor built with the selected flag group,
 * and the overlay is passed along with it. A captured shot is turned into a bitmap, capped at 3900
 * px on its longer side, passed through FaceMaskProcessor and saved by BitmapSaver; the media
 * scanner and the thumbnail are then updated. Camera callbacks share one single-thread executor,
 * while view changes are posted to the UI thread.
 */
package com.raltavik.face.java;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.annotation.KeepName;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.raltavik.face.BitmapUtils;
import com.raltavik.face.CameraViewModel;
import com.raltavik.face.FrameProcessor;
import com.raltavik.face.GalleryActivity;
import com.raltavik.face.GraphicOverlay;
import com.raltavik.face.data.BitmapSaver;
import com.raltavik.face.data.FlagCatalog;
import com.raltavik.face.data.FlagGroup;
import com.raltavik.face.java.detector.FaceDetectorProcessor;
import com.raltavik.face.java.mask.FaceMaskProcessor;
import com.raltavik.face.preference.CameraSettings;
import com.raltavik.face.preference.SettingsActivity;
import com.raltavik.face.us.R;

import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the adapter's listener, so that taps in the filter list set selectedFilter.
 */
@KeepName
public final class CameraXLivePreviewActivity extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, FilterAdapter.OnFilterSelectedListener {
    private static final String TAG = "CameraXLivePreview";

    private static final int PERMISSION_REQUESTS = 1;
    /**
     * Checked in onActivityResult so that the thumbnail is reloaded when the gallery returns
     * RESULT_OK.
     */
    private int galleryRequestCode = 1;

    /**
     * Starts as the first catalog group (see setupFilters). It is read when an analysis processor
     * or a FaceMaskProcessor is created, so a change during a hold only reaches the photo, not the
     * running analysis.
     */
    private FlagGroup selectedFilter;

    /**
     * The analyzer and both takePicture callbacks run on this one thread, in the order they are
     * queued; it is shut down in onDestroy.
     */
    private ExecutorService executor;
    private PreviewView previewView;
    private GraphicOverlay graphicOverlay;

    /**
     * Null until the view model delivers it; every bind or unbind helper returns early while it is
     * null.
     */
    private ProcessCameraProvider cameraProvider;
    private Preview preview;
    private ImageCapture imageCapture;
    private ImageAnalysis imageAnalysis;
    // 0 is the front lens, 1 the back lens
    public int lensFacing = CameraSelector.LENS_FACING_BACK;
    private CameraSelector cameraSelector;
    private Camera camera;

    private FrameProcessor frameProcessor;
    /**
     * Set by each startAnalysis so that the first frame after a rebind sizes the overlay; cleared
     * in processImage.
     */
    private boolean needsOverlaySetup;

    private RecyclerView filterRecycler;
    private FilterAdapter filterAdapter;

    private ImageView captureButton;
    private ImageView lastPhotoThumbnail;
    private LinearProgressIndicator progressIndicator;
    /**
     * True from a long press of the button or the volume key until release. restartCamera reads it
     * to decide whether to bind analysis again.
     */
    private boolean capturing = false;
    // 2 is flash off, 1 is flash on
    private int flashMode = ImageCapture.FLASH_MODE_OFF;
    /**
     * Empty until showLastPhoto runs; openGallery refuses to open while it is empty.
     */
    private String lastPhotoPath = "";
    private long flashDelay = 650;
    private long shutterDelay = 1000;
    // True from takePicture until restoreControls has run; the shutter effect reads it.
    private boolean pictureInProgress = false;
    private InterstitialAd interstitialAd;

    /**
     * Unbinds only the analysis use case, so preview and ImageCapture stay bound and a photo
     * requested just before still completes.
     */
    private void stopAnalysis() {
        if (cameraProvider == null) {
            return;
        }

        if (imageAnalysis != null) {
            cameraProvider.unbind(imageAnalysis);
        }

        if (frameProcessor != null) {
            frameProcessor.stop();
        }

        graphicOverlay.clear();
    }

    /**
     * Newest file first: the lastModified comparator is reversed. An empty media folder shows the
     * placeholder icon. Comparator.reversed is a default method that needs API 24, hence the N
     * guard.
     */
    private void loadLastPhoto() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File rootDir = BitmapSaver.getMediaDirectory(getApplicationContext());
            File[] files = rootDir.listFiles();
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    return Long.compare(file1.lastModified(), file2.lastModified());
                }
            }.reversed());

            if (files.length > 0) {
                showLastPhoto(files[0].getPath());
            } else {
                lastPhotoThumbnail.setImageResource(R.drawable.ic_photo);
            }
        }
    }

    /**
     * Returns true when the manifest requests nothing, because the loop then has no permission to
     * check.
     */
    private boolean hasAllPermissions() {
        for (String permission : getRequestedPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The capture hint is animated only in portrait.
     */
    private void animateCaptureHint() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            TextView textClickCapture = findViewById(R.id.textClickCapture);
            Animation textAnimation =
                    AnimationUtils.loadAnimation(getApplicationContext(), R.anim.text_animation);
            textClickCapture.startAnimation(textAnimation);
        }
    }

    /**
     * Picks the CameraX ratio nearest to the screen's long/short ratio; ties go to 4:3. Example:
     * 1080x2340 gives 2.17, which is 0.39 from 16:9 and 0.83 from 4:3, so 16:9. 1536x2048 gives
     * 1.33, so 4:3.
     */
    private int getAspectRatio(int width, int height) {
        double previewRatio = (double) Math.max(width, height) / Math.min(width, height);
        if (Math.abs(previewRatio - 4.0 / 3.0) <= Math.abs(previewRatio - 16.0 / 9.0)) {
            return AspectRatio.RATIO_4_3;
        }
        return AspectRatio.RATIO_16_9;
    }

    /**
     * Unbinds everything and builds fresh preview and capture use cases. Analysis is rebound only
     * if a hold is active, so a lens or flash change mid-hold keeps analysis running.
     */
    private void restartCamera() {
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
            bindCaptureUseCases();
            if (capturing) {
                startAnalysis();
            }
        }
    }

    /**
     * Replaces the previous analysis and processor every time, so a new processor always carries
     * the current selectedFilter.
     */
    private void startAnalysis() {
        if (cameraProvider == null) {
            return;
        }

        if (imageAnalysis != null) {
            cameraProvider.unbind(imageAnalysis);
        }

        if (frameProcessor != null) {
            frameProcessor.stop();
        }

        try {
            Log.i(TAG, "Using Face Detector Processor");
            FaceDetectorOptions faceDetectorOptions =
                    CameraSettings.createLivePreviewConfig(this, false, true);
            frameProcessor = new FaceDetectorProcessor(this, selectedFilter, faceDetectorOptions);
        } catch (Exception e) {
            Toast.makeText(
                    getApplicationContext(),
                    "Can not create image processor: " + e.getLocalizedMessage(),
                    Toast.LENGTH_LONG)
                    .show();
            // Analysis stays unbound if the processor can't be built; preview and capture keep
            // working.
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        // The window's display, since previewView has none until it is attached.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // Uses the same ratio choice as bindCaptureUseCases, so analysis frames match the preview
        // shape.
        int screenAspectRatio = getAspectRatio(metrics.widthPixels, metrics.heightPixels);

        ImageAnalysis.Builder builder = new ImageAnalysis.Builder();
        builder.setTargetAspectRatio(screenAspectRatio);
        builder.setImageQueueDepth(0);
        // With keep-only-latest, frames that arrive while processImage is still busy are dropped
        // rather than queued.
        builder.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST);
        imageAnalysis = builder.build();

        // Set before the analyzer starts, so the first frame configures the overlay.
        needsOverlaySetup = true;

        imageAnalysis.setAnalyzer(executor, this::processImage);

        // Added to the preview and capture that are already bound to this lifecycle owner, using
        // the same selector.
        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis);
    }

    /**
     * flashMode is fixed into the ImageCapture when it is built. A flash change therefore needs a
     * rebuild, which restartCamera does.
     */
    private void bindCaptureUseCases() {
        if (cameraProvider == null) {
            return;
        }

        if (preview != null) {
            cameraProvider.unbind(preview);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int screenAspectRatio = getAspectRatio(metrics.widthPixels, metrics.heightPixels);

        ImageCapture.Builder captureBuilder = new ImageCapture.Builder();
        captureBuilder.setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY);
        captureBuilder.setTargetAspectRatio(screenAspectRatio);
        captureBuilder.setFlashMode(flashMode);
        imageCapture = captureBuilder.build();

        Preview.Builder previewBuilder = new Preview.Builder();
        previewBuilder.setTargetAspectRatio(screenAspectRatio);
        preview = previewBuilder.build();

        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);

        // Every rebind resets zoom to the widest setting.
        camera.getCameraControl().setLinearZoom(0.0F);
    }

    /**
     * Shows the progress bar and blocks new captures and gallery opening until restoreControls
     * runs.
     */
    private void disableControls() {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        progressIndicator.setVisibility(View.VISIBLE);
                        captureButton.setEnabled(false);
                        lastPhotoThumbnail.setEnabled(false);
                    }
                });
    }

    /**
     * Reads the permissions that the manifest requests. Any lookup failure gives an empty array,
     * which hasAllPermissions treats as all granted.
     */
    private String[] getRequestedPermissions() {
        try {
            PackageInfo info =
                    getPackageManager()
                            .getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] ps = info.requestedPermissions;
            if (ps != null && ps.length > 0) {
                return ps;
            } else {
                return new String[0];
            }
        } catch (Exception e) {
            return new String[0];
        }
    }

    /**
     * Asks only for the ungranted permissions; the answer comes back in
     * onRequestPermissionsResult, which rebinds the camera.
     */
    private void requestMissingPermissions() {
        List<String> missingPermissions = new ArrayList<>();
        for (String permission : getRequestedPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                missingPermissions.add(permission);
            }
        }
        if (!missingPermissions.isEmpty()) {
            String[] permissions = missingPermissions.toArray(new String[0]);
            ActivityCompat.requestPermissions(
                    this, permissions, PERMISSION_REQUESTS);
        }
    }

    private static boolean isPermissionGranted(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission granted: " + permission);
            return true;
        }
        Log.i(TAG, "Permission NOT granted: " + permission);
        return false;
    }

    /**
     * Runs on the executor thread. On the first frame after startAnalysis, width and height are
     * swapped for 90 or 270 degree frames, so a 640x480 frame rotated 90 degrees sizes the overlay
     * as 480x640. Front-lens frames are marked as flipped.
     */
    private void processImage(ImageProxy image) {
        if (needsOverlaySetup) {
            boolean flip = lensFacing == CameraSelector.LENS_FACING_FRONT;
            int rotationDegrees = image.getImageInfo().getRotationDegrees();
            if (rotationDegrees == 0 || rotationDegrees == 180) {
                graphicOverlay.setImageSourceInfo(image.getWidth(), image.getHeight(), flip);
            } else {
                graphicOverlay.setImageSourceInfo(image.getHeight(), image.getWidth(), flip);
            }
            needsOverlaySetup = false;
        }
        try {
            // Runs on the executor thread. Only this exception type is caught and shown as a
            // toast, from the UI thread; any other exception propagates.
            frameProcessor.process(image, graphicOverlay);
        } catch (MlKitException e) {
            Log.e(TAG, "Failed to process image. Error: " + e.getLocalizedMessage());
            runOnUiThread(() -> Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT)
                    .show());
        }
    }

    /**
     * Toggles between VISIBLE and INVISIBLE; tapping the overlay hides the list again
     * (hideFilterList).
     */
    private void toggleFilterList(View view) {
        filterRecycler.setVisibility(
                filterRecycler.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * When an ad is ready, the gallery opens only after the ad is closed (see loadAd); otherwise
     * it opens at once.
     */
    private void onViewButtonClick(View view) {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            openGallery();
        }
    }

    private void hideFilterList(View view) {
        if (filterRecycler != null) {
            filterRecycler.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The observer may deliver more than once; each delivery stores the provider and binds the
     * camera only when every permission is held.
     */
    private void bindCameraProvider(ProcessCameraProvider cameraProvider) {
        this.cameraProvider = cameraProvider;
        if (hasAllPermissions()) {
            restartCamera();
        }
    }

    /**
     * Toggles between front and back lens. lensFacing changes only if the device has the requested
     * lens; otherwise the toast shows the numeric facing constant and the current camera stays
     * bound.
     */
    private void switchCamera(View view) {
        Log.d(TAG, "Set facing");
        if (cameraProvider == null) {
            return;
        }

        int newLensFacing = lensFacing == CameraSelector.LENS_FACING_FRONT
                ? CameraSelector.LENS_FACING_BACK
                : CameraSelector.LENS_FACING_FRONT;
        CameraSelector.Builder builder = new CameraSelector.Builder();
        builder.requireLensFacing(newLensFacing);

        CameraSelector newCameraSelector = builder.build();
        try {
            if (cameraProvider.hasCamera(newCameraSelector)) {
                lensFacing = newLensFacing;
                cameraSelector = newCameraSelector;
                restartCamera();
                // Stored in CameraSettings after the rebind succeeds.
                CameraSettings.setLensFacing(getApplicationContext(), lensFacing);
                return;
            }
        } catch (CameraInfoUnavailableException e) {
            // falls through to the toast below
        }

        Toast.makeText(
                getApplicationContext(),
                "This device does not have lens with facing: " + newLensFacing,
                Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Switches only between OFF and ON (auto is never chosen), updates the icon, and rebuilds the
     * use cases so ImageCapture gets the new mode.
     */
    private void toggleFlash(ImageButton flashButton, View view) {
        int imageRes = 0;
        if (flashMode == ImageCapture.FLASH_MODE_OFF) {
            flashMode = ImageCapture.FLASH_MODE_ON;
            imageRes = R.drawable.ic_flash_on;
        } else {
            flashMode = ImageCapture.FLASH_MODE_OFF;
            imageRes = R.drawable.ic_flash_off;
        }
        flashButton.setImageResource(imageRes);

        restartCamera();
    }

    /**
     * Passes the media folder path to the gallery. It opens only after some photo has been shown,
     * either at start or after a save.
     */
    private void openGallery() {
        if (!TextUtils.isEmpty(lastPhotoPath)) {
            File rootDir = BitmapSaver.getMediaDirectory(getApplicationContext());
            Intent intent = new Intent(CameraXLivePreviewActivity.this, GalleryActivity.class);
            intent.putExtra("rootDirectory", rootDir.getAbsolutePath());

            startActivityForResult(intent, galleryRequestCode);
        } else {
            Toast.makeText(getApplicationContext(), "No photo taken yet", Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Runs only above Marshmallow. After shutterDelay (1000 ms), the controller is covered in
     * white. flashDelay (650 ms) later, the cover is removed and the controls are disabled, unless
     * the photo is already done. That is about 1650 ms after takePicture in total. Below that
     * level, no flash appears and the controls are never disabled.
     */
    private void playShutterEffect() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            final CoordinatorLayout controller = findViewById(R.id.camera_controller);
            controller.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            controller.setForeground(
                                    getResources().getDrawable(R.color.white));
                            controller.postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            controller.setForeground(null);
                                            if (pictureInProgress) {
                                                disableControls();
                                            }
                                            // The bar jumps to 95 after the flash whether or not
                                            // saving has finished; restoreControls hides it.
                                            progressIndicator.setProgressCompat(
                                                    95, true);
                                        }
                                    },
                                    flashDelay);
                        }
                    },
                    shutterDelay);
        }
    }

    /**
     * Issues two captures on the same executor: an in-memory one that is masked and saved, and a
     * file one whose file is deleted once written. If imageCapture is null, only the progress bar
     * moves.
     */
    private void takePicture() {
        progressIndicator.setProgressCompat(30, true);

        File rootDir = BitmapSaver.getMediaDirectory(getApplicationContext());
        if (imageCapture != null) {
            // Set before the asynchronous work, so the delayed shutter effect can see that a photo
            // is still pending.
            pictureInProgress = true;
            File photoFile =
                    BitmapSaver.createTimestampedFile(
                            rootDir, BitmapSaver.DATE_PATTERN, BitmapSaver.EXTENSION);

            ImageCapture.Metadata metadata = new ImageCapture.Metadata();
            // Asks for a horizontally mirrored file for the front lens.
            if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                metadata.setReversedHorizontal(true);
            }

            ImageCapture.OutputFileOptions.Builder optionsBuilder =
                    new ImageCapture.OutputFileOptions.Builder(photoFile);
            optionsBuilder.setMetadata(metadata);
            ImageCapture.OutputFileOptions outputOptions = optionsBuilder.build();
            imageCapture.takePicture(
                    executor,
                    new ImageCapture.OnImageCapturedCallback() {
                        // Saves processor.output and ignores the task result. A null path means
                        // nothing was saved: the controls are restored, with no scan and no new
                        // thumbnail.
                        private void saveProcessedImage(FaceMaskProcessor processor, Task result) {
                            String path =
                                    BitmapSaver.saveBitmap(
                                            processor.output, getApplicationContext());
                            // Nothing was saved: no scan and no new thumbnail.
                            if (path == null) {
                                restoreControls();
                                return;
                            }
                            // Below N, the new picture is also announced with the legacy
                            // broadcast.
                            if (Build.VERSION.SDK_INT
                                    < Build.VERSION_CODES.N) {
                                Intent mediaIntent =
                                        new Intent(
                                                "com.android.camera.NEW_PICTURE",
                                                Uri.parse(path));
                                sendBroadcast(mediaIntent);
                            }
                            // The MIME type comes from the save extension; scanFile makes the file
                            // visible to media apps, and its completion callback does nothing.
                            String mime =
                                    MimeTypeMap.getSingleton()
                                            .getMimeTypeFromExtension(
                                                    BitmapSaver.EXTENSION);
                            MediaScannerConnection.scanFile(
                                    getApplicationContext(),
                                    new String[]{path},
                                    new String[]{mime},
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        @Override
                                        public void onScanCompleted(
                                                String scannedPath, Uri uri) {
                                        }
                                    });
                            // A Task listener added without an executor runs on the main thread,
                            // so showLastPhoto can update the thumbnail here.
                            if (Build.VERSION.SDK_INT
                                    >= Build.VERSION_CODES.M) {
                                showLastPhoto(path);
                            }
                            restoreControls();
                        }

                        @Override
                        public void onCaptureSuccess(ImageProxy image) {
                            // The ImageProxy is closed right after conversion, which frees the
                            // camera buffer before the slower processing.
                            Bitmap src = BitmapUtils.getBitmap(image);
                            image.close();

                            // A mutable ARGB_8888 copy; src is recycled below, and the copy stays
                            // valid.
                            Bitmap output = src.copy(Bitmap.Config.ARGB_8888, true);

                            // Caps the longer side at 3900 px and keeps the aspect. Example:
                            // 4000x3000 gives a scale of 0.975, so 3900x2925. A 3000x2000 image is
                            // left as it is.
                            int fullSize = Math.max(output.getHeight(), output.getWidth());
                            if (fullSize > 3900.0F) {
                                float scale = 3900.0F / (float) fullSize;
                                output =
                                        Bitmap.createScaledBitmap(
                                                output,
                                                (int) (output.getWidth() * scale),
                                                (int) (output.getHeight() * scale),
                                                false);
                            }
                            src.recycle();

                            // Front-lens bitmaps go through BitmapUtils.transform before masking;
                            // back-lens bitmaps go unchanged.
                            final Bitmap bitmap =
                                    lensFacing == CameraSelector.LENS_FACING_FRONT
                                            ? BitmapUtils.transform(output, true, false)
                                            : output;
                            // A new processor for each shot uses the filter selected at the moment
                            // of release.
                            final FaceMaskProcessor processor =
                                    new FaceMaskProcessor(getApplicationContext(), selectedFilter);
                            processor
                                    .processImage(bitmap)
                                    .addOnCompleteListener(result -> saveProcessedImage(processor, result));
                        }

                        @Override
                        public void onError(ImageCaptureException exception) {
                            // A failed capture only re-enables the controls; nothing is saved.
                            restoreControls();
                        }
                    });

            // Takes the path from the saved Uri when there is one, else from photoFile, and
            // deletes that file once it is written.
            ImageCapture.OnImageSavedCallback savedCallback = new ImageCapture.OnImageSavedCallback() {
                @Override
                public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                    String path = outputFileResults.getSavedUri() != null ? outputFileResults.getSavedUri().getPath() : photoFile.getPath();
                    File tmpFile = new File(path);
                    tmpFile.delete();
                }

                @Override
                public void onError(ImageCaptureException exception) {
                }
            };
            imageCapture.takePicture(
                    outputOptions,
                    executor,
                    savedCallback);

            // The shutter timers start only after both capture requests have been issued.
            playShutterEffect();
        }
    }

    /**
     * Callable from any thread, because the capture callbacks run on the executor. Clearing
     * pictureInProgress stops a pending shutter runnable from disabling the controls again.
     */
    public void restoreControls() {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        pictureInProgress = false;
                        progressIndicator.setVisibility(View.INVISIBLE);
                        captureButton.setEnabled(true);
                        lastPhotoThumbnail.setEnabled(true);
                    }
                });
    }

    /**
     * Closing the ad opens the gallery and loads a fresh ad, so the next thumbnail tap can show
     * one again.
     */
    void loadAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(
                new AdListener() {
                    @Override
                    public void onAdClosed() {
                        openGallery();

                        AdRequest adRequest =
                                new AdRequest.Builder().build();
                        interstitialAd.loadAd(adRequest);
                    }
                });
    }

    @Override
    public void onFilterSelected(View view, int pos) {
        // Only stores the choice. A running analysis keeps its old processor until startAnalysis
        // runs again.
        selectedFilter = filterAdapter.getFilter(pos);
    }

    void setupFilters() {
        filterRecycler = findViewById(R.id.filter_recyclerView);
        filterAdapter = new FilterAdapter(this);
        filterAdapter.setListener(this);
        filterRecycler.setAdapter(filterAdapter);
        // Matches the adapter's initial selectedPosition of 0, so the highlighted item and the
        // active filter agree at start.
        selectedFilter = FlagCatalog.getFlagGroups().get(0);

        ImageView filterButton = findViewById(R.id.facing_theme);
        filterButton.setOnClickListener(view -> toggleFilterList(view));
    }

    void setupViewButton() {
        lastPhotoThumbnail = findViewById(R.id.view_button);
        lastPhotoThumbnail.setOnClickListener(view -> onViewButtonClick(view));
        // Posted, so the thumbnail is loaded after the view has been attached.
        lastPhotoThumbnail.post(
                new Runnable() {
                    @Override
                    public void run() {
                        loadLastPhoto();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == galleryRequestCode && resultCode == Activity.RESULT_OK) {
            loadLastPhoto();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        executor = Executors.newSingleThreadExecutor();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Toast.makeText(
                    getApplicationContext(),
                    "CameraX is only supported on SDK version >=21. Current SDK version is "
                            + Build.VERSION.SDK_INT,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (savedInstanceState != null) {
            lensFacing = savedInstanceState.getInt("lens_facing", CameraSelector.LENS_FACING_BACK);
        }
        CameraSelector.Builder builder = new CameraSelector.Builder();
        builder.requireLensFacing(lensFacing);
        cameraSelector = builder.build();

        setContentView(R.layout.activity_vision_camerax_live_preview);
        previewView = findViewById(R.id.preview_view);
        if (previewView == null) {
            Log.d(TAG, "previewView is null");
        }
        graphicOverlay = findViewById(R.id.graphic_overlay);

        graphicOverlay.setOnClickListener(view -> hideFilterList(view));

        setupFilters();

        ViewModelProvider viewModelProvider =
                new ViewModelProvider(
                        this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()));
        CameraViewModel viewModel = viewModelProvider.get(CameraViewModel.class);
        // Each delivered provider goes through bindCameraProvider, which stores it and binds the
        // camera.
        viewModel
                .getProcessCameraProvider()
                .observe(
                        this,
                        cameraProvider -> bindCameraProvider(cameraProvider));

        ImageButton facingButton = findViewById(R.id.facing_switch);
        facingButton.setOnClickListener(view -> switchCamera(view));

        captureButton = findViewById(R.id.capture_button);
        // A long press starts analysis once per hold; consuming the event keeps it from also
        // firing a click.
        captureButton.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!capturing) {
                            capturing = true;
                            startAnalysis();
                        }
                        return true;
                    }
                });
        captureButton.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // The event is passed to the view's own handler so that it still detects
                        // the long press; returning false leaves normal handling in place.
                        view.onTouchEvent(motionEvent);

                        int action = motionEvent.getAction();
                        switch (action) {
                            // Releasing after a long press takes the photo, then stops analysis. A
                            // short tap never sets capturing, so it does nothing.
                            case MotionEvent.ACTION_UP:
                                if (capturing) {
                                    takePicture();
                                    capturing = false;
                                    stopAnalysis();
                                }
                                break;
                        }
                        return false;
                    }
                });
        progressIndicator = findViewById(R.id.progressBar);

        ImageButton flashButton = findViewById(R.id.facing_light);
        flashButton.setOnClickListener(view -> toggleFlash(flashButton, view));

        setupViewButton();

        findViewById(R.id.settings_button).setOnClickListener(view -> {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("extra_launch_source", SettingsActivity.LaunchSource.CAMERAX_LIVE_PREVIEW);
            startActivity(intent);
        });

        animateCaptureHint();

        // The camera is not bound here; it binds once both the provider and all permissions are
        // present.
        if (!hasAllPermissions()) {
            requestMissingPermissions();
        }

        loadAd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (frameProcessor != null) {
            frameProcessor.stop();
        }
        // Stops the thread that the analyzer and the capture callbacks share.
        executor.shutdown();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Tracking the key lets onKeyLongPress fire; returning true also keeps the key from
        // changing the volume.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Works like a long press on the capture button.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (!capturing) {
                capturing = true;
                startAnalysis();
            }
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Works like releasing the capture button; it also consumes the key when no hold is
        // active.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (capturing) {
                takePicture();
                capturing = false;
                stopAnalysis();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the processor is stopped here; onResume calls restartCamera, which rebuilds the use
        // cases.
        if (frameProcessor != null) {
            frameProcessor.stop();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "Permission granted!");
        // Rebinds only when every requested permission is now held, whatever this particular
        // result says.
        if (hasAllPermissions()) {
            restartCamera();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        restartCamera();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, so that a recreated activity keeps the chosen lens.
        outState.putInt("lens_facing", lensFacing);
    }

    /**
     * Also sets lastPhotoPath, which allows openGallery. Glide loads the file into the thumbnail
     * with a cross-fade and a circle crop, inset by a small padding.
     */
    public void showLastPhoto(String path) {
        lastPhotoPath = path;

        int padding = (int) getResources().getDimension(R.dimen.stroke_small);
        lastPhotoThumbnail.setPadding(padding, padding, padding, padding);

        RequestBuilder<Drawable> request = Glide.with(getApplicationContext()).load(path);
        request.transition(new DrawableTransitionOptions().crossFade());
        request.circleCrop().into(lastPhotoThumbnail);
    }
}
