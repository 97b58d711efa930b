// Stand-in for ML Kit's InputImage (not served here): upright ARGB pixels from a Bitmap or a media Image's first plane.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.media.Image;
import java.nio.ByteBuffer;

public class InputImage {
    private final int[] pixels;
    private final int width, height;

    private InputImage(int[] src, int w, int h, int rotationDegrees) {
        int rot = ((rotationDegrees % 360) + 360) % 360;
        boolean swap = rot == 90 || rot == 270;
        width = swap ? h : w;
        height = swap ? w : h;
        pixels = new int[w * h];
        for (int sy = 0; sy < h; sy++) {
            for (int sx = 0; sx < w; sx++) {
                int x = sx, y = sy; // clockwise rotation of the source into the upright frame
                if (rot == 90) { x = h - 1 - sy; y = sx; }
                else if (rot == 180) { x = w - 1 - sx; y = h - 1 - sy; }
                else if (rot == 270) { x = sy; y = w - 1 - sx; }
                pixels[y * width + x] = src[sy * w + sx];
            }
        }
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] src = new int[w * h];
        bitmap.getPixels(src, 0, w, 0, 0, w, h);
        return new InputImage(src, w, h, rotationDegrees);
    }

    /** Reads plane 0 (luminance) as grey levels, stored as opaque grey ARGB. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buf = plane.getBuffer();
        int w = image.getWidth(), h = image.getHeight();
        int rowStride = plane.getRowStride(), pixelStride = plane.getPixelStride();
        int[] src = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int g = buf.get(y * rowStride + x * pixelStride) & 0xFF;
                src[y * w + x] = 0xFF000000 | (g << 16) | (g << 8) | g;
            }
        }
        return new InputImage(src, w, h, rotationDegrees);
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    /** Upright ARGB pixels, row-major, width * height. */
    public int[] getPixels() { return pixels; }
}
