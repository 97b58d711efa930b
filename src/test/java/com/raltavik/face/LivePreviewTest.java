/*
 * Drives the live preview without a camera: a long press on capture starts analysis, synthetic
 * grey frames go to the private processImage by reflection, and the overlay is drawn to a bitmap
 * to see where masks land. The second test breaks detection twice and expects a toast each time.
 */
package com.raltavik.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.face.FaceDetector;
import com.raltavik.face.Frames.Frame;
import com.raltavik.face.data.FlagCatalog;
import com.raltavik.face.java.CameraXLivePreviewActivity;
import com.raltavik.face.java.detector.FaceDetectorProcessor;
import com.raltavik.face.preference.CameraSettings;
import com.raltavik.face.us.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** While the capture button is held, each frame's faces get the chosen mask on the overlay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LivePreviewTest {
  /**
   * This is the sensor-side size; with the 90-degree rotation, the upright image the detector sees
   * is 240 wide and 320 tall.
   */
  private static final int WIDTH = 320;
  private static final int HEIGHT = 240;

  /** A sensor frame turned 90 degrees; upright it is 240x320 with a bright face box [80,160)x[100,220). */
  private static Frame frame(boolean withFace) {
    // All zeros make a black frame, so with no face the FaceDetector in stubs finds no pixel
    // differing enough from the corner.
    byte[] grey = new byte[WIDTH * HEIGHT];
    for (int x = 80; x < 160 && withFace; x++) {
      for (int y = 100; y < 220; y++) {
        // Sensor row HEIGHT-1-x, column y holds upright pixel (x, y); for example, upright
        // (80,100) lands in sensor row 159, column 100.
        grey[(HEIGHT - 1 - x) * WIDTH + y] = (byte) 200;
      }
    }
    return new Frame(grey, WIDTH, HEIGHT, 90);
  }

  private static Bitmap draw(View overlay) {
    Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
    overlay.draw(new Canvas(bitmap));
    return bitmap;
  }

  @Test
  public void masksFacesWhileHeld() throws Exception {
    CameraXLivePreviewActivity activity = AppStart.open().get();
    View capture = activity.findViewById(R.id.capture_button);
    GraphicOverlay overlay = activity.findViewById(R.id.graphic_overlay);
    capture.performLongClick();
    // The analyzer startAnalysis binds; the camera device would call it with each frame.
    Method analyzer = CameraXLivePreviewActivity.class.getDeclaredMethod("processImage", ImageProxy.class);
    analyzer.setAccessible(true);

    Frame face = frame(true);
    analyzer.invoke(activity, face);
    AppStart.idle(0);
    // processImage must close each frame, since CameraX sends the analyzer no further frame until
    // the previous one is closed.
    assertTrue(face.closed);
    Bitmap drawn = draw(overlay);
    // This graphic is never added to the overlay; it exists only to map image coordinates to
    // overlay coordinates through translateX and translateY.
    GraphicOverlay.Graphic view = new GraphicOverlay.Graphic(overlay) {
      @Override public void draw(Canvas canvas) {}
    };
    // FaceGraphic shrinks its layer by 50 px and draws it at (30, 10).
    float sx = (drawn.getWidth() - 50f) / drawn.getWidth();
    float sy = (drawn.getHeight() - 50f) / drawn.getHeight();
    // The face box edges, 80 to 160 across and 100 to 220 down, are mapped to the overlay and then
    // through the layer's shrink and offset.
    float left = view.translateX(80) * sx + 30;
    float right = view.translateX(160) * sx + 30;
    float top = view.translateY(100) * sy + 10;
    float bottom = view.translateY(220) * sy + 10;
    assertEquals(60, Color.alpha(drawn.getPixel((int) (left + right) / 2, (int) (top + bottom) / 2)), 3);
    Frames.assertPaintedOnlyIn(drawn, left, top, right, bottom);
    Bitmap empty = Bitmap.createBitmap(drawn.getWidth(), drawn.getHeight(), Bitmap.Config.ARGB_8888);

    analyzer.invoke(activity, frame(false));
    AppStart.idle(0);
    // A faceless frame must leave the overlay blank, so the previous mask is cleared rather than
    // kept.
    assertTrue(draw(overlay).sameAs(empty));

    // Released while a face's result is still queued: nothing more is painted, later frames are
    // closed unread.
    Frame queued = frame(true);
    analyzer.invoke(activity, queued);
    AppStart.release(capture);
    Frame late = frame(true);
    analyzer.invoke(activity, late);
    AppStart.idle(0);
    assertTrue(queued.closed);
    assertTrue(late.closed);
    assertFalse(late.read);
    assertTrue(draw(overlay).sameAs(empty));
  }

  @Test
  public void clearsOverlayAndSaysWhenDetectionFails() throws Exception {
    CameraXLivePreviewActivity activity = AppStart.open().get();
    GraphicOverlay overlay = activity.findViewById(R.id.graphic_overlay);
    // A separate processor is built with the first flag group, so its detector can be closed
    // without touching the activity's own.
    FaceDetectorProcessor processor = new FaceDetectorProcessor(activity, FlagCatalog.getFlagGroups().get(0),
        CameraSettings.createLivePreviewConfig(activity, false, true));
    // A closed detector in stubs answers process with a failed task holding MlKitException code
    // 14.
    Frames.<FaceDetector>field(processor, "detector").close();
    // Something is put on the overlay first, so the check below shows that the failure clears it.
    overlay.add(new CameraImageGraphic(overlay, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
    Frame frame = frame(true);
    processor.process(frame, overlay);
    AppStart.idle(0);
    assertTrue(frame.closed);
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to process. Error: "));
    assertTrue(Frames.<List<?>>field(overlay, "graphics").isEmpty());

    // A processor that throws on the analysis thread: the error is told on the UI thread.
    activity.findViewById(R.id.capture_button).performLongClick();
    // The field is set after the long press, so processImage on the analysis thread reaches this
    // throwing processor.
    Field current = CameraXLivePreviewActivity.class.getDeclaredField("frameProcessor");
    current.setAccessible(true);
    current.set(activity, new FrameProcessor() {
      @Override public void process(ImageProxy image, GraphicOverlay graphicOverlay) throws MlKitException {
        throw new MlKitException("detector closed", 14);
      }
      @Override public void stop() {}
    });
    Method analyzer = CameraXLivePreviewActivity.class.getDeclaredMethod("processImage", ImageProxy.class);
    analyzer.setAccessible(true);
    // Runs processImage on the activity's executor and waits. get() would rethrow anything that
    // escaped, so processImage must catch the error itself.
    Frames.<ExecutorService>field(activity, "executor").submit(() -> analyzer.invoke(activity, frame(true))).get();
    AppStart.idle(0);
    assertEquals("detector closed", ShadowToast.getTextOfLatestToast());
  }
}
