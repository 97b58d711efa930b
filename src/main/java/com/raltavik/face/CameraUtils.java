package com.raltavik.face;

import android.hardware.Camera;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

/** Preview and picture sizes of a camera opened through the old {@link Camera} API. */
public final class CameraUtils {
  private static final float ASPECT_RATIO_TOLERANCE = 0.01f;

  private CameraUtils() {}

  /** A preview size and the picture size that goes with it (null when none matches). */
  public static class CameraOption {
    public final Size previewSize;
    public final Size pictureSize;

    CameraOption(Size previewSize, Size pictureSize) {
      this.previewSize = previewSize;
      this.pictureSize = pictureSize;
    }
  }

  /** Pairs each preview size with the largest picture size of the same aspect ratio. */
  public static List<CameraOption> getSupportedOptions(Camera camera) {
    Camera.Parameters parameters = camera.getParameters();
    List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
    List<CameraOption> options = new ArrayList<>();
    for (Camera.Size preview : parameters.getSupportedPreviewSizes()) {
      float ratio = (float) preview.width / preview.height;
      Camera.Size best = null;
      if (pictureSizes != null) {
        for (Camera.Size picture : pictureSizes) {
          float pictureRatio = (float) picture.width / picture.height;
          if (Math.abs(ratio - pictureRatio) < ASPECT_RATIO_TOLERANCE
              && (best == null || picture.width * picture.height > best.width * best.height)) {
            best = picture;
          }
        }
      }
      options.add(
          new CameraOption(
              new Size(preview.width, preview.height),
              best == null ? null : new Size(best.width, best.height)));
    }
    return options;
  }

  /** The supported option whose preview size is closest to width x height, or null if none. */
  public static CameraOption findClosestOption(Camera camera, int width, int height) {
    CameraOption closest = null;
    int minDiff = Integer.MAX_VALUE;
    for (CameraOption option : getSupportedOptions(camera)) {
      int diff =
          Math.abs(option.previewSize.getWidth() - width) + Math.abs(option.previewSize.getHeight() - height);
      if (diff < minDiff) {
        minDiff = diff;
        closest = option;
      }
    }
    return closest;
  }
}
