package com.raltavik.face;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.PixelBuffer;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/** Bitmap helpers for captured frames. */
public final class BitmapUtils {
  private BitmapUtils() {}

  /** Decodes a JPEG frame from ImageCapture and rotates it upright. */
  public static Bitmap getBitmap(ImageProxy image) {
    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
    buffer.rewind();
    byte[] bytes = new byte[buffer.remaining()];
    buffer.get(bytes);
    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    int rotation = image.getImageInfo().getRotationDegrees();
    if (bitmap == null || rotation == 0) {
      return bitmap;
    }
    Matrix matrix = new Matrix();
    matrix.postRotate(rotation);
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
  }

  /** Returns a copy mirrored horizontally and/or vertically. */
  public static Bitmap transform(Bitmap bitmap, boolean flipX, boolean flipY) {
    Matrix matrix = new Matrix();
    matrix.postScale(flipX ? -1f : 1f, flipY ? -1f : 1f);
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
  }

  /** Renders the bitmap through the filter off screen (needs OpenGL ES) and destroys the filter. */
  public static Bitmap applyFilter(Bitmap bitmap, GPUImageFilter filter) {
    GPUImageRenderer renderer = new GPUImageRenderer(filter);
    renderer.setImageBitmap(bitmap, false);
    PixelBuffer buffer = new PixelBuffer(bitmap.getWidth(), bitmap.getHeight());
    buffer.setRenderer(renderer);
    Bitmap result = buffer.getBitmap();
    filter.destroy();
    renderer.deleteImage();
    buffer.destroy();
    return result;
  }
}
