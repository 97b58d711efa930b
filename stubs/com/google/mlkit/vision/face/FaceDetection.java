// Stand-in for ML Kit's FaceDetection entry point (not served here): hands out a pixel-based detector.
package com.google.mlkit.vision.face;

public final class FaceDetection {
    private FaceDetection() {}

    public static FaceDetector getClient(FaceDetectorOptions options) { return new FaceDetector(options); }
}
