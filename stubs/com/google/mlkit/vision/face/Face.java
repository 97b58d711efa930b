// Stand-in for ML Kit's Face (not served here): contours and landmarks at fixed spots of the box.
package com.google.mlkit.vision.face;

import android.graphics.PointF;
import android.graphics.Rect;
import java.util.ArrayList;
import java.util.List;

public class Face {
    // Landmark type -> {x, y} as fractions of the box; null where not provided.
    private static final float[][] LANDMARKS = {
        {0.5f, 0.8f}, {0.25f, 0.6f}, null, {0.05f, 0.45f}, {0.3f, 0.38f}, {0.35f, 0.72f},
        {0.5f, 0.6f}, {0.75f, 0.6f}, null, {0.95f, 0.45f}, {0.7f, 0.38f}, {0.65f, 0.72f}};

    private final Rect box;
    private final List<FaceContour> contours = new ArrayList<>();

    Face(Rect box) {
        this.box = box;
        float w = box.width(), h = box.height();
        contours.add(new FaceContour(FaceContour.FACE, ellipse(box.left + w / 2, box.top + h / 2, w / 2, h / 2, 36)));
        contours.add(new FaceContour(FaceContour.LEFT_EYE, ellipse(box.left + 0.3f * w, box.top + 0.38f * h, 0.1f * w, 0.05f * h, 16)));
        contours.add(new FaceContour(FaceContour.RIGHT_EYE, ellipse(box.left + 0.7f * w, box.top + 0.38f * h, 0.1f * w, 0.05f * h, 16)));
    }

    /** n points clockwise from the top of the ellipse centred at (cx, cy). */
    private static List<PointF> ellipse(float cx, float cy, float rx, float ry, int n) {
        List<PointF> points = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            double a = 2 * Math.PI * i / n;
            points.add(new PointF((float) (cx + rx * Math.sin(a)), (float) (cy - ry * Math.cos(a))));
        }
        return points;
    }

    public Rect getBoundingBox() { return box; }

    public List<FaceContour> getAllContours() { return contours; }

    public FaceLandmark getLandmark(int type) {
        if (type < 0 || type >= LANDMARKS.length || LANDMARKS[type] == null) return null;
        float[] f = LANDMARKS[type];
        return new FaceLandmark(type, new PointF(box.left + f[0] * box.width(), box.top + f[1] * box.height()));
    }

    /**
     * Angles here are always 0, and the probabilities and tracking id are always null. ML Kit
     * instead estimates angles from the image and fills the others when classification or tracking
     * is enabled.
     */
    public float getHeadEulerAngleX() { return 0f; }
    public float getHeadEulerAngleY() { return 0f; }
    public float getHeadEulerAngleZ() { return 0f; }
    public Float getLeftEyeOpenProbability() { return null; }
    public Float getRightEyeOpenProbability() { return null; }
    public Float getSmilingProbability() { return null; }
    public Integer getTrackingId() { return null; }
}
