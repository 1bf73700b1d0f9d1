// Stand-in for ML Kit's Face: head angles, eye/smile values and mouth landmarks of one drawn face.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

import detection.DrawnFaceReader;

public class Face {
    private final DrawnFaceReader.Reading r;

    Face(DrawnFaceReader.Reading reading) {
        this.r = reading;
    }

    public Float getLeftEyeOpenProbability() {
        return r.leftEyeOpen;
    }

    public Float getRightEyeOpenProbability() {
        return r.rightEyeOpen;
    }

    public Float getSmilingProbability() {
        return r.smiling;
    }

    public float getHeadEulerAngleX() {
        return r.pitch;
    }

    public float getHeadEulerAngleY() {
        return r.yaw;
    }

    public float getHeadEulerAngleZ() {
        return r.roll;
    }

    /** MOUTH_LEFT / MOUTH_RIGHT / MOUTH_BOTTOM; null for other types. */
    public FaceLandmark getLandmark(int type) {
        float[] lm = r.landmarks;
        // Unlike ML Kit, the mouth points come back even when landmark mode is off, and eye or
        // other landmark types always give null.
        switch (type) {
            case FaceLandmark.MOUTH_LEFT: return new FaceLandmark(new PointF(lm[6], lm[7]));
            case FaceLandmark.MOUTH_RIGHT: return new FaceLandmark(new PointF(lm[8], lm[9]));
            case FaceLandmark.MOUTH_BOTTOM: return new FaceLandmark(new PointF(r.mouthBottomX, r.mouthBottomY));
            default: return null;
        }
    }
}
