/*
 * Runs one silent anti-spoofing check on the owner's executor. It wraps the face rect in a
 * FaceBox, scores the frame bytes with the owner's engine, and writes the outcome back into the
 * owner's shared fields.
 */
package com.ai.face.faceVerify.verify;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.ai.face.base.utils.DataConvertUtils;
import com.silent.engine.FaceBox;

import log.Logger;

public class SilentDetectTask implements Runnable {


    public final FaceVerifyProcess owner;
    public final Rect rect;
    public final Bitmap bitmap;

    public final int width;
    public final int height;

    public SilentDetectTask(FaceVerifyProcess owner, Rect rect, Bitmap bitmap, int width, int height) {

        this.owner = owner;
        this.rect = rect;
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        // Skipped when the engine failed to initialise, another check is running, or liveness has
        // already settled.
        if (!owner.engineReady || owner.detecting || owner.actionDone) {
            return;
        }
        owner.detecting = true;
        try {
            FaceBox box = new FaceBox(rect.left, rect.top, rect.right, rect.bottom, 0);
            float score = owner.antiSpoofingEngine.detectLive(DataConvertUtils.bitmapToBytes(bitmap, width, height),
                    width, height, 0, box);
            // Keeps the highest score across frames, so one good frame is enough to pass the
            // threshold.
            if (score > owner.livenessScore) {
                owner.livenessScore = score;
            }
            if (owner.livenessScore > owner.config.getSilentLivenessThreshold()) {
                owner.actionDone = true;
            } else {

                // 超过等待时间后同样视为完成
                if (System.currentTimeMillis() - owner.firstFaceTime > FaceVerifyProcess.livenessWaitMs) {
                    owner.actionDone = true;
                }
            }

        } catch (Exception e) {
            Logger.warn("Silent" ,"Silent Exception: " + e.getMessage());
        } finally {
            // Cleared in finally, so an engine exception does not block later tasks.
            owner.detecting = false;
        }
    }
}
