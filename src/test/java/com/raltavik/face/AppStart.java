package com.raltavik.face;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.ViewModelProvider;

import com.raltavik.face.java.CameraXLivePreviewActivity;

import java.util.concurrent.Future;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The app's start in its host, Robolectric: the launcher activity set up as a user opens it. The
 * host has no camera device, so Robolectric's camera shadows give it a back ("0") and a front ("1")
 * camera; they stand for the device only.
 */
public final class AppStart {
  private AppStart() {}

  public static void addCamera(String id, int lensFacing, int sensorOrientation) {
    CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics shadow = shadowOf(characteristics);
    StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
    // HAL formats: private, YCbCr_420_888 and BLOB (JPEG).
    for (int format : new int[] {0x22, 0x23, 0x21}) {
      for (Size size : new Size[] {new Size(320, 240), new Size(640, 480), new Size(1280, 720)}) {
        streams.addOutputSize(format, size);
      }
    }
    shadow.set(CameraCharacteristics.LENS_FACING, lensFacing);
    shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
    shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, 0);
    shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
    shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1280, 720));
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getSystemService(CameraManager.class)).addCamera(id, characteristics);
  }

  /** Opens the camera screen with both cameras: the user allows the camera when asked. */
  public static ActivityController<CameraXLivePreviewActivity> open() {
    addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90);
    addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, 270);
    return launch();
  }

  /** Opens the launcher activity from the launch intent; the user allows what it asks for. */
  public static ActivityController<CameraXLivePreviewActivity> launch() {
    // A new process: CameraX's provider of an earlier test is shut down first.
    Future<Void> shutdown = ProcessCameraProvider.shutdown();
    while (!shutdown.isDone()) {
      idle(10);
    }
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    ActivityController<CameraXLivePreviewActivity> controller =
        Robolectric.buildActivity(CameraXLivePreviewActivity.class, launch).setup();
    CameraXLivePreviewActivity activity = controller.get();
    String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    shadowOf(activity).clearNextStartedActivities();
    shadowOf(app).grantPermissions(asked);
    // PERMISSION_GRANTED is 0.
    activity.onRequestPermissionsResult(1, asked, new int[asked.length]);
    ViewModelProvider provider = new ViewModelProvider(activity);
    for (int i = 0; i < 500 && provider.get(CameraViewModel.class).getProcessCameraProvider().getValue() == null; i++) {
      idle(10);
    }
    idle(50);
    return controller;
  }

  /** Lifts the finger off a held control. */
  public static void release(View control) {
    long now = SystemClock.uptimeMillis();
    control.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
  }

  /** Runs the main looper's due tasks, then lets other threads work for a while. */
  public static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idle();
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }
}
