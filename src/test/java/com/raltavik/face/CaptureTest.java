/*
 * Robolectric tests, with native graphics, of taking a photo: a long press then release of the
 * capture button makes the app request an in-memory picture from ImageCapture. The test finds that
 * request's callback inside CameraX's TakePictureManager by reflection, then feeds it a JPEG Frame
 * on the activity's executor and checks the saved file, the thumbnail, the mask blend calls and
 * the error path. In one test BitmapUtils.applyFilter is replaced, since the blend needs OpenGL
 * ES.
 */
package com.raltavik.face;

import static com.raltavik.face.Frames.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.imagecapture.TakePictureManager;
import androidx.camera.core.imagecapture.TakePictureRequest;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.raltavik.face.Frames.Frame;
import com.raltavik.face.data.BitmapSaver;
import com.raltavik.face.java.CameraXLivePreviewActivity;
import com.raltavik.face.us.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageDarkenBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageOverlayBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Releasing the held capture button saves a masked photo that becomes the thumbnail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {

  /** Holds and releases the capture button; returns the callback the app gave ImageCapture. */
  private static ImageCapture.OnImageCapturedCallback holdAndRelease(CameraXLivePreviewActivity activity)
      throws Exception {
    View capture = activity.findViewById(R.id.capture_button);
    capture.performLongClick();
    AppStart.release(capture);
    // getTakePictureManager is not public, so it is made accessible and called on the activity's
    // current ImageCapture.
    Method getManager = ImageCapture.class.getDeclaredMethod("getTakePictureManager");
    getManager.setAccessible(true);
    TakePictureManager manager = (TakePictureManager) getManager.invoke(field(activity, "imageCapture"));
    // A request may still be queued in mNewRequests or already be the capturing one, so both are
    // searched; the first carrying an in-memory callback is the app's.
    List<TakePictureRequest> requests = new ArrayList<>(Frames.<Collection<TakePictureRequest>>field(manager, "mNewRequests"));
    if (manager.getCapturingRequest() != null) {
      requests.add(manager.getCapturingRequest().getTakePictureRequest());
    }
    for (TakePictureRequest request : requests) {
      if (request.getInMemoryCallback() != null) {
        return request.getInMemoryCallback();
      }
    }
    // Reached when releasing the button did not request an in-memory picture.
    throw new AssertionError("no picture requested");
  }

  /** Hands the JPEG of the picture to the callback on the app's executor, as the camera does. */
  private static void deliver(CameraXLivePreviewActivity activity, ImageCapture.OnImageCapturedCallback callback,
      Bitmap picture, int rotation) throws Exception {
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    // Quality 100 keeps JPEG loss small so the later colour checks within 15 levels hold.
    picture.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
    Frame frame = new Frame(jpeg.toByteArray(), picture.getWidth(), picture.getHeight(), rotation);
    ExecutorService executor = field(activity, "executor");
    // Running on the activity's own executor and waiting with get() makes the callback finish
    // before the main looper is idled; a callback exception surfaces here wrapped in
    // ExecutionException.
    executor.submit(() -> callback.onCaptureSuccess(frame)).get();
    AppStart.idle(0);
    // The app must close each frame it is handed.
    assertTrue(frame.closed);
  }

  private static File[] photos(CameraXLivePreviewActivity activity) {
    return BitmapSaver.getMediaDirectory(activity).listFiles();
  }

  @Test
  public void savesUprightMirroredPhotoWithoutFace() throws Exception {
    CameraXLivePreviewActivity activity = AppStart.open().get();
    // Switching to the front lens makes the app mirror the saved photo.
    activity.findViewById(R.id.facing_switch).performClick();
    ImageCapture.OnImageCapturedCallback callback = holdAndRelease(activity);
    // Progress must read 30 right after release, before any picture arrives.
    assertEquals(30, ((LinearProgressIndicator) activity.findViewById(R.id.progressBar)).getProgress());

    // 64x48 sensor picture, redder (too little for a face) in its top-left quadrant, turned 90
    // degrees: upright that quadrant is top right, and mirrored for the front lens, top left.
    Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    picture.eraseColor(Color.rgb(100, 100, 100));
    Paint red = new Paint();
    red.setColor(Color.rgb(160, 100, 100));
    new Canvas(picture).drawRect(0, 0, 32, 24, red);
    deliver(activity, callback, picture, 90);

    File[] photos = photos(activity);
    // The media directory must hold exactly one file, the photo just saved.
    assertEquals(1, photos.length);
    byte[] jpeg = java.nio.file.Files.readAllBytes(photos[0].toPath());
    Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    assertEquals(48, saved.getWidth());
    assertEquals(64, saved.getHeight());
    // Rotating 90 degrees turns 64x48 into 48x64 and moves the red quadrant to x 24..48, y 0..32;
    // mirroring moves it to x 0..24, so (10,10) is red while (38,10) and (10,50) are grey.
    assertEquals(160, Color.red(saved.getPixel(10, 10)), 15);
    assertEquals(100, Color.red(saved.getPixel(38, 10)), 15);
    assertEquals(100, Color.red(saved.getPixel(10, 50)), 15);

    ImageView thumbnail = activity.findViewById(R.id.view_button);
    assertEquals(photos[0].getPath(), field(activity, "lastPhotoPath"));
    // The thumbnail loads asynchronously, so poll up to 200 times 10 ms until the ic_photo
    // placeholder is replaced.
    for (int i = 0; i < 200 && shadowOf(thumbnail.getDrawable()).getCreatedFromResId() == R.drawable.ic_photo; i++) {
      AppStart.idle(10);
    }
    assertNotEquals(R.drawable.ic_photo, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
    // Saved before the shutter effect ends: the controls stay enabled after it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertTrue(thumbnail.isEnabled());
    assertTrue(activity.findViewById(R.id.capture_button).isEnabled());
  }

  @Test
  public void blendsEachPartOfTheGroupOnTheFace() throws Exception {
    CameraXLivePreviewActivity activity = AppStart.open().get();
    ImageCapture.OnImageCapturedCallback callback = holdAndRelease(activity);
    Bitmap picture = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
    picture.eraseColor(Color.DKGRAY);
    Paint face = new Paint();
    face.setColor(Color.rgb(240, 200, 170));
    // An 80x80 skin-coloured square centred in the 200x160 picture gives the detector one face at
    // 60..140 by 40..120.
    new Canvas(picture).drawRect(60, 40, 140, 120, face);

    // OpenGL ES is not in the host: the blend itself is left out, what reaches it is recorded.
    List<GPUImageFilter> filters = new ArrayList<>();
    List<Bitmap> layers = new ArrayList<>();
    try (MockedStatic<BitmapUtils> gl = Mockito.mockStatic(BitmapUtils.class, Mockito.CALLS_REAL_METHODS)) {
      // The replacement records each filter and a copy of its second input, the mask layer, then
      // returns the photo unchanged so saving goes on.
      gl.when(() -> BitmapUtils.applyFilter(any(), any())).thenAnswer(call -> {
        GPUImageTwoInputFilter filter = call.getArgument(1);
        filters.add(filter);
        layers.add(filter.getBitmap().copy(Bitmap.Config.ARGB_8888, false));
        return call.getArgument(0);
      });
      deliver(activity, callback, picture, 0);
    }

    // The "US" group: us1 (alpha 80, filter 6), us3 (100, 9), us2 (60, 6).
    assertArrayEquals(
        new Class<?>[] {GPUImageOverlayBlendFilter.class, GPUImageDarkenBlendFilter.class, GPUImageOverlayBlendFilter.class},
        filters.stream().map(Object::getClass).toArray());
    // Expected alphas follow the order of the group's parts.
    int[] alphas = {80, 100, 60};
    // Each layer is the photo's size less 50 px each way, the face box scaled with it.
    float sx = 150f / 200;
    // 150/200 = 0.75 and 110/160 = 0.6875, so the face centre (100, 80) falls at (75, 55) on a
    // layer and the box at 45..105 by 27.5..82.5.
    float sy = 110f / 160;
    for (int i = 0; i < 3; i++) {
      Bitmap layer = layers.get(i);
      // Alpha at the face centre must match the part's alpha within 3 levels.
      assertEquals(alphas[i], Color.alpha(layer.getPixel((int) (100 * sx), (int) (80 * sy))), 3);
      Frames.assertPaintedOnlyIn(layer, 60 * sx, 40 * sy, 140 * sx, 120 * sy);
    }
    // Blending still leaves exactly one saved photo.
    assertEquals(1, photos(activity).length);
  }

  @Test
  public void reenablesControlsOnCaptureError() throws Exception {
    CameraXLivePreviewActivity activity = AppStart.open().get();
    ImageCapture.OnImageCapturedCallback callback = holdAndRelease(activity);
    // After 2 s the shutter effect is over, yet capture must stay disabled while the picture is
    // pending.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    View capture = activity.findViewById(R.id.capture_button);
    assertFalse(capture.isEnabled());
    // The error is reported straight from the test thread; idling then runs whatever main-looper
    // work the handler posted.
    callback.onError(new ImageCaptureException(ImageCapture.ERROR_CAPTURE_FAILED, "failed", null));
    AppStart.idle(0);
    assertTrue(capture.isEnabled());
    // On error the progress bar is hidden as INVISIBLE.
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
  }
}
