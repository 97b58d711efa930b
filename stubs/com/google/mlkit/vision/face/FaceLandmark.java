// Stand-in for ML Kit's FaceLandmark (not served here): a typed point on the face.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

public class FaceLandmark {
    private final int type;
    private final PointF position;

    FaceLandmark(int type, PointF position) { this.type = type; this.position = position; }

    public int getLandmarkType() { return type; }

    public PointF getPosition() { return position; }
}
