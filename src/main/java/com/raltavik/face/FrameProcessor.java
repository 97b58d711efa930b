package com.raltavik.face;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;

/** Handles the camera frames of a live analysis and draws the results on an overlay. */
public interface FrameProcessor {

  /** Processes one frame; the processor closes {@code image} when it is done with it. */
  void process(ImageProxy image, GraphicOverlay graphicOverlay) throws MlKitException;

  /** Stops processing and releases the processor's resources. */
  void stop();
}
