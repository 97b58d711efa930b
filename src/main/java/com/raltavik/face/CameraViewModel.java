/*
 * Keeps one LiveData of the CameraX process camera provider in a view model, so an activity
 * recreated after a configuration change reuses the request already made instead of starting
 * another.
 */
package com.raltavik.face;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

/** Holds the camera provider across configuration changes. */
public class CameraViewModel extends AndroidViewModel {
  private static final String TAG = "CameraViewModel";
  private MutableLiveData<ProcessCameraProvider> cameraProvider;

  public CameraViewModel(@NonNull Application application) {
    super(application);
  }

  /** Starts fetching the provider on the first call; the value arrives on the main thread. */
  public LiveData<ProcessCameraProvider> getProcessCameraProvider() {
    // The null check makes the lookup lazy and one-off: later calls return the same LiveData even
    // before the future completes, so observers must wait for a non-null value.
    if (cameraProvider == null) {
      cameraProvider = new MutableLiveData<>();
      ListenableFuture<ProcessCameraProvider> future =
          ProcessCameraProvider.getInstance(getApplication());
      future.addListener(
          () -> {
            try {
              // setValue is allowed here because the listener runs on the main executor; a failed
              // lookup is only logged and the value stays null.
              cameraProvider.setValue(future.get());
            } catch (ExecutionException | InterruptedException e) {
              Log.e(TAG, "Unhandled exception", e);
            }
          },
          ContextCompat.getMainExecutor(getApplication()));
    }
    return cameraProvider;
  }
}
