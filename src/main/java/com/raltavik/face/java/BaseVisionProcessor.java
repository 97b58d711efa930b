/*
 * Runs an asynchronous detector on each camera frame and draws what it finds onto a
 * GraphicOverlay. process turns the ImageProxy into an InputImage and calls detectAsync.
 * detectAsync takes the task from the subclass's createDetectTask and attaches success and failure
 * listeners that run through a main-thread TaskExecutor. On success the overlay is cleared and
 * refilled by the subclass's render; on failure it is cleared, a toast is shown and onFailure is
 * called. Each frame is closed once its task completes, and stop shuts the executor, turns away
 * later frames and cancels the timer.
 */
package com.raltavik.face.java;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.raltavik.face.GraphicOverlay;
import com.raltavik.face.CameraImageGraphic;
import com.raltavik.face.TaskExecutor;
import com.raltavik.face.FrameProcessor;
import com.raltavik.face.data.FlagGroup;

import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.mlkit.vision.common.InputImage;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base class that runs a vision detector on camera frames and renders the results on an overlay.
 */
public abstract class BaseVisionProcessor<T> implements FrameProcessor {
  /**
   * Runs the success and failure listeners on the main thread, where render and the Toast call
   * then execute.
   */
  private final TaskExecutor executor;
  /**
   * Set by stop; from then on process closes every incoming frame without starting detection.
   */
  private boolean stopped;
  /**
   * Assigned by subclasses and handed unchanged to render on every successful frame.
   */
  protected FlagGroup config = null;
  private final Timer timer = new Timer();

  protected BaseVisionProcessor(Context context) {
    executor = new TaskExecutor(TaskExecutors.MAIN_THREAD);
    // Fires immediately and then every 1000 ms on the Timer's own thread, moving the count for the
    // last second into lastFrameCount and restarting frameCount at zero.
    timer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        lastFrameCount = frameCount;
        frameCount = 0;
      }
    }, 0, 1000);

  }

  private int frameCount = 0;
  private int lastFrameCount = 0;

  private void onSuccess(
          GraphicOverlay graphicOverlay,
          Bitmap image, T results) {
    // Clearing first makes each frame's graphics replace the previous frame's instead of piling
    // up.
    graphicOverlay.clear();
    if (image != null) {
      // process always passes null for the image, so on that path only the graphics added by
      // render appear.
      graphicOverlay.add(new CameraImageGraphic(graphicOverlay, image));
    }
    render(results, config, graphicOverlay);

    // postInvalidate only queues a redraw, so the overlay's draw runs later with the graphics
    // added above.
    graphicOverlay.postInvalidate();
  }

  private void onError(GraphicOverlay graphicOverlay, Exception error) {
    graphicOverlay.clear();
    graphicOverlay.postInvalidate();
    String message = "Failed to process. Error: " + error.getLocalizedMessage();
    Toast.makeText(
                    graphicOverlay.getContext(),
                    message
                            + "\nCause: "
                            + error.getCause(), Toast.LENGTH_SHORT)
            .show();
    Log.d("VisionProcessorBase", message);
    error.printStackTrace();
    // The subclass hook runs last, after the overlay is emptied and the toast is shown.
    onFailure(error);

  }

  @Override
  public void process(
          ImageProxy image,
          GraphicOverlay graphicOverlay) {
    if (stopped) {
      image.close();
      return;
    }
    // Passing the frame's rotation lets the detector treat the image as upright.
    Task<T> task =
            detectAsync(
                    InputImage.fromMediaImage(image.getImage(), image.getImageInfo().getRotationDegrees()),graphicOverlay,null,true);
    task.addOnCompleteListener(
            completedTask -> {
              // The complete listener fires after either success or failure, so each frame is
              // closed exactly once and only after the detector has finished with it.
              image.close();
            });
  }

  /**
   * Starts detection on the image and renders the results, or the error, on the overlay.
   */
  private Task<T> detectAsync(InputImage image,
          GraphicOverlay graphicOverlay,
          Bitmap originalCameraImage,
          boolean sync) {
    Task<T> task = createDetectTask(image);
    task.addOnSuccessListener(executor, results -> {
          onSuccess(graphicOverlay,originalCameraImage,results);

        });
    task.addOnFailureListener(executor, e -> {
          onError(graphicOverlay,e);

        });
    return task;
  }

  protected abstract Task<T> createDetectTask(InputImage image);

  /**
   * Renders the result of given frame to the overlay.
   */
  protected abstract void render(T results, FlagGroup config,
                                 GraphicOverlay graphicOverlay);

  /**
   * Hook that is called when a failure occurs.
   */
  protected abstract void onFailure(Exception e);

  @Override
  public void stop() {
    // The executor is shut before stopped is set, and the timer is cancelled last.
    executor.shutdown();
    stopped = true;
    timer.cancel();
  }
}
