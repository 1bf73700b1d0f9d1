/*
 * Subclasses receive detection progress and results through this callback; only the detection tips
 * must be handled, while the countdown, liveness-only and 1:1 match results default to doing
 * nothing.
 */
package com.ai.face.faceVerify.verify;

import android.graphics.Bitmap;

public abstract class ProcessCallBack {

    /**
     * 检测提示
     */
    public abstract void onProcessTips(int tipsCode);

    /**
     * 动作活体倒计时
     */
    public void onTimeCountDown(float percent) {
    }

    /**
     * 仅活体检测时的结果
     */
    public void onLivenessDetected(float livenessScore, Bitmap bitmap) {
    }

    /**
     * 1:1 比对结果
     */
    public void onVerifyMatched(boolean matched, float similarity, float livenessScore, Bitmap bitmap) {
    }

}
