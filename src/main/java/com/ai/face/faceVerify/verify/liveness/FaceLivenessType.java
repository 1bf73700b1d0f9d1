/*
 * Lists the liveness check kinds, from none through silent, motion and infrared combinations.
 */
package com.ai.face.faceVerify.verify.liveness;

/**
 * 活体检测类型
 */
public enum FaceLivenessType {
    NONE,
    SILENT,
    MOTION,
    SILENT_MOTION,
    IR,
    IR_MOTION
}
