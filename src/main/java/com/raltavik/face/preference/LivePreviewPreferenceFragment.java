package com.raltavik.face.preference;

/** Configures CameraX live preview settings. */
public class LivePreviewPreferenceFragment extends CameraPreferenceFragment {
  /**
   * This is set before onCreate runs, so setupCameraCategory takes the live-preview branch. It
   * must stay no-argument for SettingsActivity.
   */
  public LivePreviewPreferenceFragment() {
    livePreviewMode = true;
  }
}
