/*
 * Test helpers: reading private fields up the class chain by reflection, checking that a bitmap is
 * transparent outside a box, and Frame, an ImageProxy over a byte array. Frame gives the same
 * bytes through its CameraX plane and through an android.media.Image view, reports format 0x23 and
 * the rotation it was built with, and records whether close and getImage were called, so tests can
 * assert that the app closed or read a frame.
 */
package com.raltavik.face;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

/** Camera frames as the device hands them over (test stand-ins for the device only), and field access. */
final class Frames {
  private Frames() {}

  /** A private field of the object or of one of its superclasses. */
  @SuppressWarnings("unchecked")
  static <T> T field(Object object, String name) {
    // The walk goes from the runtime class up to Object, so inherited fields are found; when a
    // name is declared twice, the one nearest the runtime class wins.
    for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
      try {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The unchecked cast does not check T at run time; a wrong type only fails where the
        // caller uses the value.
        return (T) field.get(object);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("no field " + name);
  }

  /** Asserts that every pixel more than 2 px outside the box is transparent. */
  static void assertPaintedOnlyIn(Bitmap bitmap, float left, float top, float right, float bottom) {
    for (int y = 0; y < bitmap.getHeight(); y++) {
      for (int x = 0; x < bitmap.getWidth(); x++) {
        // The 2 px margin on each side absorbs rounding of a box scaled to fractional coordinates
        // such as 27.5.
        boolean inside = x >= left - 2 && x <= right + 2 && y >= top - 2 && y <= bottom + 2;
        assertTrue(inside || Color.alpha(bitmap.getPixel(x, y)) == 0);
      }
    }
  }

  /** A frame whose single plane holds the bytes (grey levels of width x height, or a JPEG). */
  static class Frame implements ImageProxy {
    final byte[] bytes;
    final int width;
    final int height;
    final int rotation;
    boolean closed;
    boolean read;

    Frame(byte[] bytes, int width, int height, int rotation) {
      this.bytes = bytes;
      this.width = width;
      this.height = height;
      this.rotation = rotation;
    }

    @Override
    public PlaneProxy[] getPlanes() {
      // Each call builds a new plane with a fresh ByteBuffer.wrap, so every reader starts at
      // position 0 with its own cursor; the row stride equals the width at one byte per pixel.
      return new PlaneProxy[] {
        new PlaneProxy() {
          @Override public int getRowStride() { return width; }
          @Override public int getPixelStride() { return 1; }
          @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
        }
      };
    }

    @Override
    public Image getImage() {
      // read is set so a test can tell that the frame's media Image was requested.
      read = true;
      return new Image() {
        // Reports the same format code and size as the ImageProxy itself, so both views of the
        // frame agree.
        @Override public int getFormat() { return 0x23; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public void close() {}

        @Override
        public Plane[] getPlanes() {
          return new Plane[] {
            new Plane() {
              @Override public int getRowStride() { return width; }
              @Override public int getPixelStride() { return 1; }
              @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
            }
          };
        }
      };
    }

    /**
     * close only sets the flag; the bytes stay readable afterwards.
     */
    @Override public void close() { closed = true; }
    @Override public Rect getCropRect() { return new Rect(0, 0, width, height); }
    /**
     * Crop changes are ignored, so getCropRect always returns the full frame.
     */
    @Override public void setCropRect(Rect rect) {}
    @Override public int getFormat() { return 0x23; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }

    @Override
    public ImageInfo getImageInfo() {
      return new ImageInfo() {
        @Override public TagBundle getTagBundle() { return TagBundle.emptyBundle(); }
        @Override public long getTimestamp() { return 0; }
        // The rotation given at construction is what BitmapUtils.getBitmap reads to turn the
        // decoded JPEG upright.
        @Override public int getRotationDegrees() { return rotation; }
        @Override public void populateExifData(ExifData.Builder builder) {}
      };
    }
  }
}
