/*
 * Builds the ML Kit face detector options for live preview and reads or writes settings in the
 * default SharedPreferences. Lens facing is stored under the literal key LensFacing, while the
 * other keys come from string resources resolved through the Context. The preference fragments
 * call the package-private save helpers after a change.
 */
package com.raltavik.face.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.camera.core.CameraSelector;

import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.raltavik.face.us.R;

/** Reads and writes camera and face detection settings. */
public class CameraSettings {

  /**
   * Every value here is fixed, and nothing is read from preferences. fastMode picks the fast
   * performance mode, otherwise the accurate one.
   */
  public static FaceDetectorOptions createLivePreviewConfig(
          Context context, boolean enableTracking, boolean fastMode) {

    int performanceMode = fastMode
        ? FaceDetectorOptions.PERFORMANCE_MODE_FAST
        : FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE;

    FaceDetectorOptions.Builder configBuilder = new FaceDetectorOptions.Builder();
    configBuilder.setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL);
    configBuilder.setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL);
    configBuilder.setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE);
    configBuilder.setPerformanceMode(performanceMode);
    // 0.1 is the smallest face size to detect, relative to the image.
    configBuilder.setMinFaceSize(0.1f);

    // enableTracking() is called only when tracking is requested.
    if (enableTracking) {
      configBuilder.enableTracking();
    }
    return configBuilder.build();
  }

  /**
   * Returns the stored lens facing. It falls back to the back lens when nothing is stored or when
   * reading throws, for example when the key holds a value of another type.
   */
  public static int getLensFacing(Context context) {
    SharedPreferences sharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context);
    try {
      if (sharedPreferences.contains("LensFacing")) {
        return sharedPreferences.getInt("LensFacing", CameraSelector.LENS_FACING_BACK);
      }
    } catch (Exception e) {
    }
    return CameraSelector.LENS_FACING_BACK;
  }

  public static boolean isViewportEnabled(Context context) {
    SharedPreferences sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context);

    // The viewport option is off unless the user has turned it on.
    return sharedPreferences.getBoolean(
            context.getString(R.string.pref_key_camera_live_viewport), false);
  }

  public static void setLensFacing(Context context, int lensFacing) {
    CameraSettings.savePreferenceInt(context, "LensFacing", lensFacing);
  }

  /**
   * Resolves the key from a string resource id. apply() updates the in-memory preferences at once
   * and writes to disk in the background.
   */
  static void savePreferenceString(Context context, int keySetting, String value) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putString(context.getString(keySetting), value)
        .apply();
  }

  static void savePreferenceInt(Context context, String keySetting, int value) {
    PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putInt(keySetting, value)
            .apply();
  }
}
