/*
 * Wraps a single ML Kit face detector built with all classifications and landmarks enabled, which
 * eye-open, smile and mouth-landmark readings require. acquire reads the volatile field without a
 * lock. release is synchronized, so concurrent calls close the detector only once.
 */
package motion;

import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

/**
 * Holds one ML Kit face detector. acquire() returns null once release() has closed it.
 */
public class DetectorPool {

    private volatile FaceDetector detector;

    private DetectorPool(FaceDetector detector) {
        this.detector = detector;
    }

    /**
     * performanceMode goes to setPerformanceMode, so it takes one of FaceDetectorOptions'
     * PERFORMANCE_MODE constants.
     */
    public static DetectorPool create(int performanceMode) {
        FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                .setPerformanceMode(performanceMode)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .build();
        return new DetectorPool(FaceDetection.getClient(options));
    }

    public FaceDetector acquire() {
        return detector;
    }

    /**
     * 释放检测器，可重复调用
     */
    public synchronized void release() {
        if (detector != null) {
            detector.close();
            detector = null;
        }
    }
}
