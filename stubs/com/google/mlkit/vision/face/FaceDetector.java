// Stand-in for ML Kit face detection (not served here): computes a face from the image's pixels.
package com.google.mlkit.vision.face;

import android.graphics.Rect;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import java.io.Closeable;
import java.util.Collections;
import java.util.List;

public class FaceDetector implements Closeable {
    private final FaceDetectorOptions options;
    private boolean closed;

    FaceDetector(FaceDetectorOptions options) { this.options = options; }

    /**
     * The face is the bounding box of all pixels whose summed |R|+|G|+|B| difference from the
     * corner pixel (0,0) exceeds 96 (for grey images: grey difference > 32). At most one face.
     */
    public Task<List<Face>> process(InputImage image) {
        if (closed) return Tasks.forException(new MlKitException("detector closed", 14));
        int w = image.getWidth(), h = image.getHeight();
        int[] px = image.getPixels();
        if (w == 0 || h == 0) return Tasks.forResult(Collections.emptyList());
        int ref = px[0], minX = w, minY = h, maxX = -1, maxY = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = px[y * w + x];
                int d = Math.abs(((p >> 16) & 0xFF) - ((ref >> 16) & 0xFF))
                        + Math.abs(((p >> 8) & 0xFF) - ((ref >> 8) & 0xFF))
                        + Math.abs((p & 0xFF) - (ref & 0xFF));
                if (d > 96) {
                    minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                }
            }
        }
        if (maxX < 0 || maxX + 1 - minX < options.minFaceSize * w) {
            return Tasks.forResult(Collections.emptyList());
        }
        return Tasks.forResult(Collections.singletonList(new Face(new Rect(minX, minY, maxX + 1, maxY + 1))));
    }

    @Override
    public void close() { closed = true; }
}
