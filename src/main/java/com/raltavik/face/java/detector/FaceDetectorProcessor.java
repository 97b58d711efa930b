package com.raltavik.face.java.detector;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import com.raltavik.face.GraphicOverlay;
import com.raltavik.face.data.FlagGroup;
import com.raltavik.face.java.BaseVisionProcessor;

import f.a.b.b.j.j_2;
import f.a.e.b.b.c_2;
import f.a.e.b.b.d_2;
import f.a.e.b.b.e_2;
import f.a.e.b.b.f_2;

import java.util.List;
import java.util.Locale;

/** Face detector that adds a mask graphic for every detected face. */
public class FaceDetectorProcessor
    extends BaseVisionProcessor<List<f.a.e.b.b.a>> {

  private static final String TAG = "FaceDetectorProcessor";
  private static final String MANUAL_TESTING_LOG = "LogTagForTest";

  private final d_2 detector;
  private Context context = null;

  /**
   * The options go into the inherited config, which onSuccess passes to render().
   */
  public FaceDetectorProcessor(Context context,FlagGroup options,e_2 dd) {
    super(context);
    this.context=context;
    this.config = options;
    Log.v(MANUAL_TESTING_LOG, "Face detector options: " + dd);
    this.detector = c_2.a(dd);
  }

  @Override
  public void stop() {
    // The base stop runs first, so process() drops new frames before the detector is closed.
    super.stop();
    detector.close();
  }

  @Override
  protected j_2<List<f.a.e.b.b.a>> createDetectTask(
          f.a.e.b.a.a image) {
    return detector.l0(image);
  }

  @Override
  protected void onFailure(Exception e) {
    Log.e(TAG, "Face detection failed " + e);
  }

  @Override
  protected void render(
      List<f.a.e.b.b.a> faces, FlagGroup config,
      GraphicOverlay graphicOverlay) {
    // One FaceGraphic is added per face. With no faces, the overlay stays as onSuccess cleared it.
    for (f.a.e.b.b.a face : faces) {
      graphicOverlay.add(new FaceGraphic(graphicOverlay,config, face,context));
      logFace(face);
    }
  }

  private static void logFace(f.a.e.b.b.a face) {
    // A null face logs nothing.
    if (face == null) {
      return;
    }
    Log.v(
        MANUAL_TESTING_LOG,
        "face bounding box: " + face.b().flattenToString());
    Log.v(MANUAL_TESTING_LOG, "face Euler Angle X: " + face.d());
    Log.v(MANUAL_TESTING_LOG, "face Euler Angle Y: " + face.e());
    Log.v(MANUAL_TESTING_LOG, "face Euler Angle Z: " + face.f());
    // All landmarks
    int[] landMarkTypes =
        new int[] {
          0,
          11,
          5,
          10,
          4,
          9,
          3,
          7,
          1,
          6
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
      f_2 landmark = face.g(landMarkTypes[i]);
      // A landmark that is not found is logged as missing rather than skipped.
      if (landmark == null) {
        Log.v(
            MANUAL_TESTING_LOG,
            "No landmark of type: " + landMarkTypesStrings[i] + " has been detected");
      } else {
        PointF landmarkPosition = landmark.a();
        String landmarkPositionStr =
            String.format(Locale.US, "x: %f , y: %f", landmarkPosition.x, landmarkPosition.y);
        Log.v(
            MANUAL_TESTING_LOG,
            "Position for face landmark: " + landMarkTypesStrings[i] + " is :" + landmarkPositionStr);
      }
    }
    Log.v(
        MANUAL_TESTING_LOG,
        "face left eye open probability: " + face.h());
    Log.v(
        MANUAL_TESTING_LOG,
        "face right eye open probability: " + face.i());
    Log.v(
        MANUAL_TESTING_LOG,
        "face smiling probability: " + face.j());
    Log.v(
        MANUAL_TESTING_LOG,
        "face tracking id: " + face.k());
  }
}
