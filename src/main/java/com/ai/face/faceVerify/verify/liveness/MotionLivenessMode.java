package com.ai.face.faceVerify.verify.liveness;

/**
 * 动作活体检测模式：FAST 阈值较宽松，ACCURATE 较严格
 */
public enum MotionLivenessMode {
    FAST,
    ACCURATE
}
