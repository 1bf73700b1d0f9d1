/*
 * Turns camera frames into one cropped, aligned face image for enrollment and reports progress
 * through integer tip codes on a BaseImageCallBack. Each frame passed to dispose goes to
 * processFrame. That step needs exactly one face of acceptable height, then runs silent liveness
 * checks on later frames until liveness passes. Only after that is the frame handed to ML Kit in
 * detectFaces, whose result reaches checkFacePose asynchronously. The isDetecting and isCropping
 * flags, the cooldown timestamp and the stability timer are shared across frames. Once a face is
 * delivered, isCropping stays set, so retry must be called before more frames are processed.
 */
package com.ai.face.base.baseImage;

import detection.DetectedFace;
import detection.FaceDetector;

import motion.DetectorPool;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.ai.face.base.utils.BitmapUtils;
import com.ai.face.base.utils.DataConvertUtils;
import com.ai.face.lib.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.silent.engine.AntiSpoofingEngine;
import com.silent.engine.FaceBox;

import crop.BitmapCropper;
import detection.FaceAligner;
import log.Logger;
import model.FaceEmbedder;
import face.model.manager.ModelManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class BaseImageDispose {
    /**
     * Pool of ML Kit face detectors in accurate mode, used only for head pose and eye-open
     * probabilities in detectFaces.
     */
    public final DetectorPool detectorPool=DetectorPool.create(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE);
    public FaceDetector faceDetector=null;
    public BaseImageCallBack callback;
    /**
     * 性能模式：数值越小，姿态角度与闭眼阈值越宽松
     **/
    @Deprecated
    @Keep
    public static final int PERFORMANCE_MODE_NO_LIMIT=-1;
    @Keep
    public static final int PERFORMANCE_MODE_EASY=0;
    @Keep
    public static final int PERFORMANCE_MODE_FAST=1;
    @Keep
    public static final int PERFORMANCE_MODE_ACCURATE=2;

    /**
     * Chooses the pose and eye thresholds in checkFacePose; ACCURATE and any unrecognised value
     * keep the strictest ±7 degree limits.
     */
    public final int performanceMode;
    public Context context;
    public boolean engineReady = false;
    public AntiSpoofingEngine antiSpoofingEngine;
    public volatile boolean liveChecking = false;
    public long faceFirstSeenTime = 0;
    /**
     * Set by checkLiveness; while false, processFrame stops after the liveness step and does not
     * reach the pose checks.
     */
    public volatile boolean livenessPassed = false;

    public long lastTipTime = 0;          // 收脸提示的时间
    /**
     * Highest liveness score seen so far in the current attempt; it is passed to onCompleted with
     * the finished face.
     */
    public float liveScore=0.0123f;

    public BaseImageDispose(){
        this.performanceMode=PERFORMANCE_MODE_EASY;
    }

    /**
     * A null context or any error while loading models, the detector or the anti-spoofing engine
     * is rethrown as IllegalStateException. A context that is neither an Activity nor an
     * Application only shows a toast, and construction continues. engineReady records whether the
     * engine initialised.
     */
    public BaseImageDispose(Context context, int performanceMode,BaseImageCallBack listener) {
        this.callback=listener;
        this.performanceMode= performanceMode;
        this.context = context;
        try {
            if (context == null) throw new Exception("Context is null");
            if (!(context instanceof Activity) && !(context instanceof Application)) {
                Toast.makeText(context, R.string.context_type_error, Toast.LENGTH_SHORT).show();
            }
            ModelManager.getInstance(context,true).checkModel(context,true,null);
            faceDetector=new FaceDetector(context.getAssets());
            antiSpoofingEngine = new AntiSpoofingEngine(context.getAssets());
            engineReady = antiSpoofingEngine.init();

        } catch (Exception e) {
            Log.e("BaseImageDispose",e.toString());
            throw new IllegalStateException("BaseImageDispose init failed", e);
        }
    }


    /**
     * Resets per-attempt state so frames are processed again after a face was delivered;
     * faceFirstSeenTime and cooldownUntil are left unchanged.
     */
    public void retry(){
        isCropping =false;
        livenessPassed =false;
        isDetecting =false;
        stableSince=0;
        liveScore=0.0123f;
    }
    public long stableSince = 0;         // 保持稳定的起始时间
    public boolean isDetecting = false;                // 检测进行中标志
    public volatile boolean isCropping =false;

    /**
     * Drops the frame while an earlier one is still in pose detection or after a face has been
     * cropped, so frames are handled one at a time.
     */
    public void dispose(Bitmap bitmap) {
        if (isDetecting || isCropping) return;
        processFrame(bitmap);
    }
    /**
     * Frees the detector pool, the anti-spoofing engine and the face detector; call it when
     * capturing is finished.
     */
    public void release() {
        detectorPool.release();
        if (antiSpoofingEngine != null) antiSpoofingEngine.destroy();
        if(faceDetector!=null)faceDetector.close();
    }
    public float[] getBaseImageEmbedding(Bitmap bitmap) {
        return new FaceEmbedder(context.getAssets())
                .embed(bitmap);
    }
    public float[] saveBaseImageGetEmbedding(Bitmap bitmap, String filepath, String savePath){
       return saveBaseImage(bitmap,filepath,savePath);
    }
    @Deprecated
    public float[] saveBaseImage(Bitmap bitmap, String filepath, String savePath){
        File baseFile=new FileStorage(filepath).getFile(savePath);
        if(bitmap!=null){
            try (FileOutputStream out = new FileOutputStream(baseFile)) {
                bitmap= Bitmap.createScaledBitmap(bitmap,222,222,true);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                return new FaceEmbedder(context.getAssets())
                        .embed(bitmap);
            } catch (IOException e) {
                Log.e("Save Base Image", "Save Error： "+ e.toString());
                return new float[]{};
            }
        }
        return new float[]{};
    }
   /**
    * Same scaling and JPEG write as saveBaseImage without an embedding; write errors are only
    * logged.
    */
   public void saveBaseBitmap(Bitmap bitmap, String filepath, String savePath){
       File baseFile=new FileStorage(filepath).getFile(savePath);
       if(bitmap!=null){
           try (FileOutputStream out = new FileOutputStream(baseFile)) {
               bitmap= Bitmap.createScaledBitmap(bitmap,222,222,true);
               bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
               out.flush();
           } catch (IOException e) {
               Log.e("Save Base Image", "Save Error： "+ e.toString());
           }
       }
    }

    /**
     * processFrame ignores every frame until this many milliseconds from now have passed;
     * checkFacePose sets it after each rejected pose.
     */
    public final void setCooldown(long ms) {
        cooldownUntil = System.currentTimeMillis() + ms;
    }

    public long cooldownUntil = 0;           // 冷却截止时间戳
    public float brightness=0.0f;             //环境光线亮度

    /**
     * 人脸位置检测
     *
     * @param bitmap 图片
     */
    public final void processFrame(Bitmap bitmap) {
        // 冷却期内直接跳过
        if (System.currentTimeMillis() < cooldownUntil) return;
        // Set before detection so dispose skips new frames; every early return below clears it
        // again.
        isDetecting = true;

        // ========== 人脸检测 ==========
        List<DetectedFace> faces = faceDetector.detect(bitmap, 110);
        // Tip -7 means no face was found; -11 below means more than one face.
        if (faces.isEmpty()) {
            if (callback != null) callback.onProcessTips(-7);
            isDetecting = false;
            return;
        }
        if (faces.size() > 1) {
            if (callback != null) callback.onProcessTips(-11);
            isDetecting = false;
            return;
        }

        DetectedFace detected = faces.get(0);
        Rect faceRect = detected.getBounds();
        int faceHeight = faceRect.bottom - faceRect.top;
        // Face height must be at least a fifth of the shorter frame edge and at least 143 pixels.
        // For a 1080×1920 frame the bounds are 216 and 1080*13/20 = 702; for a 640-pixel short
        // edge, 143 governs over 128. Tip -9 means too small and -8 too large, each throttled to
        // one every 500 ms via lastTipTime.
        int minEdge = Math.min(bitmap.getWidth(), bitmap.getHeight());

        // ========== 人脸大小限制 ==========
        if (faceHeight < minEdge * 2 / 10 || faceHeight < 143) {
            if (System.currentTimeMillis() - lastTipTime > 500) {
                callback.onProcessTips(-9);
                lastTipTime = System.currentTimeMillis();
            }
            isDetecting = false;
            return;
        }

        if (faceHeight > minEdge * 13 / 20) {
            if (System.currentTimeMillis() - lastTipTime > 500) {
                callback.onProcessTips(-8);
                lastTipTime = System.currentTimeMillis();
            }
            isDetecting = false;
            return;
        }else {
            // Tip -10 reports an acceptable size, throttled to one every 300 ms, and processing
            // continues.
            if (System.currentTimeMillis() - lastTipTime > 300) {
                callback.onProcessTips(-10);
                lastTipTime = System.currentTimeMillis();
            }
        }
        // Start of the liveness timeout, set on the first frame with an acceptable face size.
        if (faceFirstSeenTime == 0) {
            faceFirstSeenTime = System.currentTimeMillis();
        }
        // Brightness of the whole frame, kept so it can be sent with the completed face.
        brightness= BitmapUtils.BitmapOps.calculateBrightness(bitmap);
        // ========== 活体检测 ==========
        if (!livenessPassed) {
            // Each call samples liveness on one frame; pose checks wait for a later frame after
            // livenessPassed becomes true.
            checkLiveness(bitmap, bitmap.getWidth(), bitmap.getHeight(), detected.getBounds());
            isDetecting = false;
            return;
        }
        detectFaces(bitmap, detected);
    }

    // 使用 ML Kit 的姿态进行判断
    public final void detectFaces(Bitmap bitmap, DetectedFace detected) {
        // When the pool yields no detector, the frame is dropped and isDetecting is cleared.
        if(detectorPool.acquire()==null){
            Logger.info("Silent","faceDetector == null");
            isDetecting = false;
            return;
        }
        // Runs asynchronously; isDetecting stays true until checkFacePose or the failure listener
        // clears it, so frames that arrive meanwhile are dropped. A failure reports tip 10.
        detectorPool.acquire().process(InputImage.fromBitmap(bitmap, 0)).addOnSuccessListener(new OnSuccessListener<List<Face>>() {
            @Override
            public void onSuccess(List<Face> faces) {
                checkFacePose(faces, bitmap, detected);
            }
        }).addOnFailureListener(e -> {
            isDetecting = false;
            if(callback!=null)callback.onProcessTips(10);
            Logger.info("Silent","G Face error:"+e.getMessage());
        });
    }

    /**
     * 根据人脸状态进行回调
     *
     * @param faces 检测到的所有人脸状态
     */
    public final void checkFacePose(List<Face> faces, Bitmap bitmap, DetectedFace detected) {
        // 无检测结果直接结束
        if (faces.isEmpty()) {isDetecting = false;return;}

        // Only the first ML Kit face is checked; processFrame already required exactly one face
        // from the other detector.
        Face face = faces.get(0);

        float yawMin=-7, yawMax=7;        // 偏头左右
        float pitchMax=7,pitchMin=-7;     //头部俯仰
        float rollMin=-7,rollMax=7;       //头部侧倾
        float threshold=0.17f;            // 闭眼阈值

        // Lower modes widen the limits (yaw/pitch/roll, eye threshold): FAST ±9/±9/±10 with 0.14,
        // EASY ±15/±19/±19 with 0.11, NO_LIMIT ±30/±30/±29 with 0.07.
        if(performanceMode==PERFORMANCE_MODE_FAST){
            yawMin=-9; yawMax=9; pitchMax=9; pitchMin=-9;
            rollMin=-10; rollMax=10;
            threshold=0.14f;
        }else if(performanceMode==PERFORMANCE_MODE_EASY){
            yawMin=-15; yawMax=15; pitchMax=19; pitchMin=-19;
            rollMin=-19; rollMax=19;
            threshold=0.11f;
        }else if(performanceMode==PERFORMANCE_MODE_NO_LIMIT){
            yawMin=-30; yawMax=30; pitchMax=30; pitchMin=-30;
            rollMin=-29; rollMax=29;
            threshold=0.07f;
        }
        // 闭眼检测
        float left = face.getLeftEyeOpenProbability() == null ? 0f : face.getLeftEyeOpenProbability();
        // A missing eye-open probability is treated as 0, so it fails the eye check. Closed eyes
        // give tip 36 and a 600 ms cooldown.
        float right = face.getRightEyeOpenProbability() == null ? 0f : face.getRightEyeOpenProbability();
        if (left < threshold || right < threshold) {
            callback.onProcessTips(36);
            stableSince = 0;
            setCooldown(600);
            isDetecting = false;
            return;
        }

        // 偏航角
        if (face.getHeadEulerAngleY() < yawMin) {
            // Each rejected pose resets the stability timer and pauses frames for 500 ms. Yaw
            // below the minimum gives 32; above the maximum gives 31.
            callback.onProcessTips(32);
            stableSince = 0;
            setCooldown(500);
            isDetecting = false;
            return;
        }
        if (face.getHeadEulerAngleY() > yawMax) {
            callback.onProcessTips(31);
            stableSince = 0;
            setCooldown(500);
            isDetecting = false;
            return;
        }

        //翻滚
        if (face.getHeadEulerAngleZ() < rollMin) {
            // Roll past either limit gives the same tip, 35.
            callback.onProcessTips(35);
            stableSince = 0;
            setCooldown(500);
            isDetecting = false;
            return;
        }
        if (face.getHeadEulerAngleZ() > rollMax) {
            callback.onProcessTips(35);
            stableSince = 0;
            setCooldown(500);
            isDetecting = false;
            return;
        }

        //俯仰
        if (face.getHeadEulerAngleX() < pitchMin) {
            // Pitch below the minimum gives 34; above the maximum gives 33.
            callback.onProcessTips(34);
            stableSince = 0;
            setCooldown(500);
            isDetecting = false;
            return;
        }
        if (face.getHeadEulerAngleX() > pitchMax) {
            callback.onProcessTips(33);
            stableSince = 0;
            setCooldown(500);
            isDetecting = false;
            return;
        }

        // Tip 30 marks an acceptable pose; the stability timer starts on the first such frame.
        callback.onProcessTips(30);
        if (stableSince == 0) stableSince = System.currentTimeMillis();

        // The pose must stay acceptable across frames for over 1001 ms. For example, good frames
        // at 0 ms and 1100 ms complete, while any rejected frame in between restarts the count.
        if (System.currentTimeMillis() - stableSince > 1001) {
            stableSince = 0;
            // 姿态稳定后对齐并裁剪人脸
            if (bitmap != null && callback != null) {
                // Stays set after delivery, so dispose ignores frames until retry. It is cleared
                // only when the aligned image yields no face, which lets the next stable pose try
                // again.
                isCropping = true;
                // Aligns using landmarks from the first detection, then detects again on the
                // aligned image to get the crop box.
                Bitmap faceBitmap = FaceAligner.align(bitmap, detected.landmarks);
                List<DetectedFace> cropFaces = faceDetector.detect(faceBitmap, 143);
                if (!cropFaces.isEmpty()) {
                    DetectedFace d = cropFaces.get(0);
                    d.calibrate();
                    d.setImageSize(faceBitmap.getWidth(), faceBitmap.getHeight());
                    Bitmap cropped = BitmapCropper.crop(faceBitmap, d.getBounds());
                    // Both onCompleted overloads are called in turn with the same crop.
                    callback.onCompleted(cropped,this.liveScore);
                    callback.onCompleted(cropped,this.liveScore,this.brightness);
                } else {
                    isCropping = false;
                }
            }
            isDetecting = false;
        }else {
            isDetecting = false;
        }
    }

    // 静默活体检测
    public final void checkLiveness(Bitmap bitmap,int w,int h, Rect faceRect) {
        // Returns without sampling when the engine did not initialise, a check is running or
        // liveness has already passed.
        if (!engineReady || liveChecking || livenessPassed) return;
        liveChecking = true;
        try {
            FaceBox box = new FaceBox(faceRect.left, faceRect.top,
                    faceRect.right, faceRect.bottom, 0);

            // The frame is converted to bytes at its own width and height and scored against the
            // face box from the first detector.
            float live= antiSpoofingEngine.detectLive(DataConvertUtils.bitmapToBytes(bitmap,w,h), w, h, 0, box);
            if(live>liveScore) liveScore=live;
            // Liveness passes once the best score exceeds 0.8, or once more than 2000 ms have
            // passed since faceFirstSeenTime whatever the score. For example, a best score of 0.5
            // still passes at 2100 ms.
            if(liveScore>0.8)livenessPassed=true;
            else if (System.currentTimeMillis() - faceFirstSeenTime > 2000) {
                livenessPassed = true;
                Logger.info("Silent","Silent Value = "+liveScore);
            }
            liveChecking=false;
        } catch (Exception ignored) {
            // 单次采样失败时忽略
        }finally {
            // An exception from a single sample is swallowed; the flag is cleared here so the next
            // frame can sample again.
            liveChecking = false;
        }
    }


}
