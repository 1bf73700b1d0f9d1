/*
 * Compares faces in camera frames against the configured face embedding and reports one verdict
 * through the callback. analyzeFrame receives a frame and a detected face. On one specific device
 * model and brand it crops the raw face directly; otherwise it aligns the frame by the face's
 * landmarks and detects again on the aligned image before cropping. Both paths embed the crop,
 * keep the best similarity seen, and decide between success and timeout using startTime,
 * livenessPassed, actionDone and other state inherited from FaceVerifyProcess.
 */
package com.ai.face.faceVerify.verify;

import detection.DetectedFace;
import detection.FaceAligner;
import crop.BitmapCropper;
import log.Logger;

import android.graphics.Bitmap;
import android.os.Build;

import com.ai.face.lib.R;

import java.util.List;

public final class FaceVerifyProcess2 extends FaceVerifyProcess {
    /**
     * Running maximum of similarity across frames; nothing in this class lowers it, and a success
     * verdict reports this value rather than the current frame's.
     */
    public float maxSimilarity = 0;

    public FaceVerifyProcess2(FaceProcessBuilder builder) {
        super(builder);
    }


    /**
     * 释放资源
     */
    @Override
    public void release() {
        // Only delegates to the parent; maxSimilarity is not touched.
        super.release();
    }


    @Override
    public void analyzeFrame(Bitmap rgbFrame, DetectedFace rawFace) {
        // S12/Altice 设备跳过人脸对齐，直接使用原图与原始人脸
        if ("S12".equals(Build.MODEL) && "Altice".equals(Build.BRAND)) {
            // Invalid or out-of-bounds faces return before startTime is set, so the compare clock
            // starts only at the first usable face.
            if (!rawFace.isValid()) return;

            // 边界检测
            if (!rawFace.isInsideBounds(rgbFrame.getWidth(), rgbFrame.getHeight())) return;

            // 与底库比对

            if (startTime == 0) startTime = System.currentTimeMillis();

            Bitmap newBitmap = BitmapCropper.crop(rgbFrame, rawFace.getBounds());
            float[] feature = faceEmbedder.embed(newBitmap);

            // The reference embedding is the one given to the builder's setFaceEmbedding.
            float currentSimi = faceEmbedder.similarity(config.getFaceEmbedding(), feature);

            if (currentSimi > maxSimilarity) {
                maxSimilarity = currentSimi;
            }
            // Once maxSimilarity exceeds the threshold, the else branch is never reached again, so
            // a run that has matched but still has actionDone false waits without timing out.
            if (callback != null) {
                //大于设定的比对阈值，代表比对检测通过结束
                if (maxSimilarity > detectThreshold) {
                    //防止重复回调
                    if (!livenessPassed && actionDone) {
                        // Setting the flag before the callback makes this the only verdict; later
                        // frames skip both the success and the timeout reports.
                        livenessPassed = true;
                        callback.onVerifyMatched(true, maxSimilarity, livenessScore, lastBitmap);
                    }
                } else {//比对未通过
                    // Example with compareDurationTime 5000: a below-threshold frame 2500 ms after
                    // startTime raises tip -4, and one at 5100 ms reports a failed match with that
                    // frame's similarity.
                    long now = System.currentTimeMillis();

                    //超时了比对时长都没有比对通过，比对失败
                    if ((now - startTime) > config.getCompareDurationTime()) {
                        if (!livenessPassed) {
                            livenessPassed = true;
                            callback.onVerifyMatched(false, currentSimi, livenessScore, lastBitmap);
                        }
                    } else if ((now - startTime) > 2000 && config.getCompareDurationTime() > 4888) {//比对时长较长时，超过2秒仍未通过就提示
                        callback.onProcessTips(-4);
                    }
                }
            }
        } else {
            // Aligns using the raw face's landmarks; everything after this works on the aligned
            // bitmap and its coordinates.
            Bitmap alignedBitmap = FaceAligner.align(rgbFrame, rawFace.landmarks);


            // 再检测一次（确认对齐后仍是人脸）
            List<DetectedFace> alignedFaces = faceDetector.detect(alignedBitmap, detectSize + 35);
            // If the aligned image yields no face, the frame is dropped; startTime is set later,
            // so such frames do not start the clock.
            if (alignedFaces.isEmpty()) {
                Logger.info("AI", context.getString(R.string.face_detect_failed_after_align));
                return;
            }
            // Only the first detected face is used; any others are ignored.
            DetectedFace alignedFace = alignedFaces.get(0);

            if (!alignedFace.isValid()) return;

            // 边界检测
            if (!alignedFace.isInsideBounds(alignedBitmap.getWidth(), alignedBitmap.getHeight())) return;

            // 与底库比对

            if (startTime == 0) startTime = System.currentTimeMillis();

            // The crop uses bounds from the second detection, so they refer to the aligned bitmap
            // rather than the original frame.
            Bitmap newBitmap = BitmapCropper.crop(alignedBitmap, alignedFace.getBounds());
            float[] feature = faceEmbedder.embed(newBitmap);

            float currentSimi = faceEmbedder.similarity(config.getFaceEmbedding(), feature);

            if (currentSimi > maxSimilarity) {
                maxSimilarity = currentSimi;
            }
            // Same decision logic as the first branch, applied to the aligned result.
            if (callback != null) {
                //大于设定的比对阈值，代表比对检测通过结束
                if (maxSimilarity > detectThreshold) {
                    //防止重复回调
                    if (!livenessPassed && actionDone) {
                        livenessPassed = true;
                        callback.onVerifyMatched(true, maxSimilarity, livenessScore, lastBitmap);
                    }
                } else {//比对未通过
                    long now = System.currentTimeMillis();

                    //超时了比对时长都没有比对通过，比对失败
                    if ((now - startTime) > config.getCompareDurationTime()) {
                        if (!livenessPassed) {
                            livenessPassed = true;
                            callback.onVerifyMatched(false, currentSimi, livenessScore, lastBitmap);
                        }
                    } else if ((now - startTime) > 2000 && config.getCompareDurationTime() > 4888) {//比对时长较长时，超过2秒仍未通过就提示
                        callback.onProcessTips(-4);
                    }
                }
            }

        }

    }


}
