// Stand-in for ML Kit face detector options (not served here): holds the chosen settings.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
    public static final int LANDMARK_MODE_NONE = 1, LANDMARK_MODE_ALL = 2;
    public static final int CONTOUR_MODE_NONE = 1, CONTOUR_MODE_ALL = 2;
    public static final int CLASSIFICATION_MODE_NONE = 1, CLASSIFICATION_MODE_ALL = 2;
    public static final int PERFORMANCE_MODE_FAST = 1, PERFORMANCE_MODE_ACCURATE = 2;

    /**
     * Of these, the stub FaceDetector reads only minFaceSize; the modes and tracking change
     * nothing in its output, whereas ML Kit's detector acts on them.
     */
    final int landmarkMode, contourMode, classificationMode, performanceMode;
    final float minFaceSize;
    final boolean tracking;

    private FaceDetectorOptions(Builder b) {
        landmarkMode = b.landmarkMode; contourMode = b.contourMode;
        classificationMode = b.classificationMode; performanceMode = b.performanceMode;
        minFaceSize = b.minFaceSize; tracking = b.tracking;
    }

    @Override
    public String toString() {
        return "FaceDetectorOptions{landmarkMode=" + landmarkMode + ", contourMode=" + contourMode
                + ", classificationMode=" + classificationMode + ", performanceMode=" + performanceMode
                + ", minFaceSize=" + minFaceSize + ", trackingEnabled=" + tracking + "}";
    }

    public static class Builder {
        private int landmarkMode = LANDMARK_MODE_NONE, contourMode = CONTOUR_MODE_NONE;
        private int classificationMode = CLASSIFICATION_MODE_NONE, performanceMode = PERFORMANCE_MODE_FAST;
        private float minFaceSize = 0.1f;
        private boolean tracking;

        public Builder setLandmarkMode(int mode) { landmarkMode = mode; return this; }
        public Builder setContourMode(int mode) { contourMode = mode; return this; }
        public Builder setClassificationMode(int mode) { classificationMode = mode; return this; }
        public Builder setPerformanceMode(int mode) { performanceMode = mode; return this; }
        public Builder setMinFaceSize(float size) { minFaceSize = size; return this; }
        public Builder enableTracking() { tracking = true; return this; }
        public FaceDetectorOptions build() { return new FaceDetectorOptions(this); }
    }
}
