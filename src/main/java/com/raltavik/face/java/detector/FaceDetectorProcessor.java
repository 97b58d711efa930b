/*
 * Runs face detection with caller-supplied options and turns each frame's face list into overlay
 * graphics. The constructor stores the context and the FlagGroup, then builds the detector client.
 * The base class's onSuccess reads the stored FlagGroup and passes it to render. createDetectTask
 * sends every InputImage to the client; render adds one FaceGraphic per face and logs that face's
 * box, head angles, landmarks, probabilities and tracking id under a test tag. stop runs the base
 * shutdown before closing the detector.
 */
package com.raltavik.face.java.detector;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import com.raltavik.face.GraphicOverlay;
import com.raltavik.face.data.FlagGroup;
import com.raltavik.face.java.BaseVisionProcessor;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;

import java.util.List;
import java.util.Locale;

/** Face detector that adds a mask graphic for every detected face. */
public class FaceDetectorProcessor
    extends BaseVisionProcessor<List<Face>> {

  /**
   * Tag for error logs written by onFailure.
   */
  private static final String TAG = "FaceDetectorProcessor";
  /**
   * Tag for the verbose per-face logs, kept apart from TAG so they can be filtered on their own.
   */
  private static final String MANUAL_TESTING_LOG = "LogTagForTest";

  private final FaceDetector detector;
  /**
   * Handed to every FaceGraphic, which decodes the flag image from this context's resources.
   */
  private Context context = null;

  /**
   * The flag group goes into the inherited config, which onSuccess passes to render().
   */
  public FaceDetectorProcessor(Context context,FlagGroup config,FaceDetectorOptions detectorOptions) {
    super(context);
    this.context=context;
    this.config = config;
    Log.v(MANUAL_TESTING_LOG, "Face detector options: " + detectorOptions);
    // One client is built here and reused for every frame until stop closes it.
    this.detector = FaceDetection.getClient(detectorOptions);
  }

  @Override
  public void stop() {
    super.stop();
    // The base stop runs first and sets stopped, so process starts no new detection on the client
    // closed here.
    detector.close();
  }

  @Override
  protected Task<List<Face>> createDetectTask(
          InputImage image) {
    return detector.process(image);
  }

  @Override
  protected void onFailure(Exception e) {
    // Reached from the base onError after the overlay has been cleared and the toast shown.
    Log.e(TAG, "Face detection failed " + e);
  }

  @Override
  protected void render(
      List<Face> faces, FlagGroup config,
      GraphicOverlay graphicOverlay) {
    // The overlay was cleared by onSuccess just before, so an empty list leaves it blank for this
    // frame.
    for (Face face : faces) {
      graphicOverlay.add(new FaceGraphic(graphicOverlay,config, face,context));
      logFace(face);
    }
  }

  private static void logFace(Face face) {
    // A null entry is skipped silently instead of throwing on getBoundingBox.
    if (face == null) {
      return;
    }
    Log.v(
        MANUAL_TESTING_LOG,
        "face bounding box: " + face.getBoundingBox().flattenToString());
    Log.v(MANUAL_TESTING_LOG, "face Euler Angle X: " + face.getHeadEulerAngleX());
    Log.v(MANUAL_TESTING_LOG, "face Euler Angle Y: " + face.getHeadEulerAngleY());
    Log.v(MANUAL_TESTING_LOG, "face Euler Angle Z: " + face.getHeadEulerAngleZ());
    // All landmarks
    int[] landMarkTypes =
        new int[] {
          FaceLandmark.MOUTH_BOTTOM,
          FaceLandmark.MOUTH_RIGHT,
          FaceLandmark.MOUTH_LEFT,
          FaceLandmark.RIGHT_EYE,
          FaceLandmark.LEFT_EYE,
          FaceLandmark.RIGHT_EAR,
          FaceLandmark.LEFT_EAR,
          FaceLandmark.RIGHT_CHEEK,
          FaceLandmark.LEFT_CHEEK,
          FaceLandmark.NOSE_BASE
        };
    String[] landMarkTypesStrings =
        new String[] {
          "MOUTH_BOTTOM",
          "MOUTH_RIGHT",
          "MOUTH_LEFT",
          "RIGHT_EYE",
          "LEFT_EYE",
          "RIGHT_EAR",
          "LEFT_EAR",
          "RIGHT_CHEEK",
          "LEFT_CHEEK",
          "NOSE_BASE"
        };
    for (int i = 0; i < landMarkTypes.length; i++) {
      // A null result means that landmark was not detected for this face; it gets its own log
      // line.
      FaceLandmark landmark = face.getLandmark(landMarkTypes[i]);
      if (landmark == null) {
        Log.v(
            MANUAL_TESTING_LOG,
            "No landmark of type: " + landMarkTypesStrings[i] + " has been detected");
      } else {
        PointF landmarkPosition = landmark.getPosition();
        String landmarkPositionStr =
            String.format(Locale.US, "x: %f , y: %f", landmarkPosition.x, landmarkPosition.y);
        Log.v(
            MANUAL_TESTING_LOG,
            "Position for face landmark: " + landMarkTypesStrings[i] + " is :" + landmarkPositionStr);
      }
    }
    // These are boxed values, so a missing probability is printed as the text null rather than
    // throwing.
    Log.v(
        MANUAL_TESTING_LOG,
        "face left eye open probability: " + face.getLeftEyeOpenProbability());
    Log.v(
        MANUAL_TESTING_LOG,
        "face right eye open probability: " + face.getRightEyeOpenProbability());
    Log.v(
        MANUAL_TESTING_LOG,
        "face smiling probability: " + face.getSmilingProbability());
    Log.v(
        MANUAL_TESTING_LOG,
        "face tracking id: " + face.getTrackingId());
  }
}
