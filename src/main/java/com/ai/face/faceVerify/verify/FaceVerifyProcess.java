/*
 * Runs per-frame face verification and liveness checking for a camera feed. Every entry point
 * (NV21 data, an ImageProxy, a bitmap, or an IR plus colour pair) drops frames while the
 * processing flag is set, and hands a colour bitmap to verifyFrame. verifyFrame finds the best
 * face and sends size tips. It queues silent anti-spoofing on a single-thread executor through
 * SilentDetectTask, and in motion modes it feeds frames to an ML Kit detector whose results
 * advance a random action sequence in onFacesDetected. When liveness settles it either reports the
 * score through the callback or passes the frame and face to the subclass's analyzeFrame. The
 * constructor calls reset before any frame arrives, and release frees the timer, executor and
 * native models.
 */
package com.ai.face.faceVerify.verify;

import detection.DetectedFace;
import detection.FaceDetector;
import judge.FaceJudge;
import log.Logger;
import face.model.manager.ModelManager;
import model.FaceEmbedder;
import motion.DetectorPool;
import settings.AppSettings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.camera.core.ImageProxy;

import com.ai.face.base.utils.DataConvertUtils;
import com.ai.face.faceVerify.verify.liveness.FaceLivenessType;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode;
import com.ai.face.lib.R;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.ndk.face.FaceAIModelInterface;
import com.silent.engine.AntiSpoofingEngine;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 实时人脸校验
 */
public  abstract  class FaceVerifyProcess {

    /**
     * Static, so one value is shared by every instance. reset sets it to 2500 for IR modes and
     * 1900 for silent ones, while MOTION and NONE keep whatever an earlier reset left.
     * SilentDetectTask compares the time since firstFaceTime against it.
     */
    public static long livenessWaitMs = 1900; // 活体检测等待时间

    /**
     * Passed to faceDetector.detect, and also raises the minimum face height: with 100, a face
     * under 135 px high gets the too-small tip.
     */
    public int detectSize = 100;

    public Context context;
    public FaceDetector faceDetector;
    public ProcessCallBack callback;
    /**
     * Set while onFacesDetected judges a face, so overlapping detector callbacks are ignored.
     */
    public boolean analyzing = false;

    public FaceProcessBuilder config;

    public CountDownTimer timer;
    /**
     * Makes the prompt for the current action go out once per step; it is cleared when a step
     * passes.
     */
    public boolean tipShown = false;
    /**
     * Index into actionSequence; once it passes actionCount - 1, every action is done.
     */
    public int currentStep = 0;
    /**
     * actionSequence is created from this initial 2 before the constructor body replaces
     * actionCount from config, so the array length stays 2.
     */
    public int actionCount = 2;
    // 需要执行的动作
    public final int[] actionSequence = new int[actionCount];
    /**
     * Recent faces handed to FaceJudge.judge; cleared after each passed action so the next action
     * is judged on fresh frames.
     */
    public final List<Face> faceFrames = new ArrayList<>();
    public DetectorPool motionDetector;
    /**
     * Time of the last passed action; judging pauses for 500 ms after it.
     */
    public long lastCaptureTime = 0;
    /**
     * Time every action passed, or in non-motion liveness-only mode the first frame reaching that
     * branch; verifyFrame waits 1200 or 1500 ms past it before reporting.
     */
    public long passTimeMs = 0;
    public FaceEmbedder faceEmbedder;

    public final int frameInterval = 1;

    /**
     * Set when the countdown finishes; from then on every entry point drops frames until reset.
     */
    public boolean timedOut = false;
    // 所有的校验都通过了
    public boolean livenessPassed = false;
    public FaceLivenessType livenessType = FaceLivenessType.NONE; // 活体类型

    // 第一次检测出人脸时间
    public long firstFaceTime = 0;
    public long noFaceTime = 0;
    public long startTime = 0;
    /**
     * Counts frames without a face; once it exceeds 1, verifyFrame ignores all frames until reset.
     */
    public int noFaceCount = 0;
    /**
     * Re-entry guard; a frame that arrives while it is set is dropped, not queued.
     */
    public boolean processing = false;

    public float detectThreshold = 8.5f;
    /**
     * A single thread, so silent-liveness tasks run one at a time in submission order.
     */
    public final ExecutorService executor;
    public AntiSpoofingEngine antiSpoofingEngine;

    /**
     * Result of AntiSpoofingEngine.init; SilentDetectTask does nothing while it is false.
     */
    public boolean engineReady = false;

    /**
     * Volatile because the executor thread writes it; it is set during a silent check so a task
     * queued behind it returns at once.
     */
    public volatile boolean detecting = false;
    /**
     * True once silent liveness has settled. It is written from the executor thread. NONE and
     * MOTION start it as true because they have no silent check.
     */
    public volatile boolean actionDone = false;
    /**
     * Highest anti-spoofing score seen, starting at 0.1; NONE sets it to 1.
     */
    public float livenessScore = 0.1f;
    public Bitmap lastBitmap;
    /**
     * Throttles size and multi-face tips to one per 500 ms.
     */
    public long lastTipTime = 0;

    /**
     * processImageProxy allocates it once and then reuses it; processNv21 replaces it with each
     * converted frame.
     */
    public Bitmap frameBitmap;


    /**
     * Fields are read from config before reset, because reset branches on livenessType and reads
     * config. A model load failure becomes IllegalStateException, so no half-built instance
     * escapes.
     */
    public FaceVerifyProcess(FaceProcessBuilder config) {
        this.config = config;
        context = config.getContext();
        livenessType = config.getLivenessType();
        actionCount = config.getMotionLivenessStepSize();
        callback = config.getProcessCallBack();
        detectThreshold = config.getThreshold();
        executor = Executors.newSingleThreadExecutor();
        try {
            faceDetector = new FaceDetector(context.getAssets());
            faceEmbedder = new FaceEmbedder(context.getAssets());
        } catch (Exception e) {
            Log.e("FaceAI" ,"VerifyProcess init error:" + e.toString());
            throw new IllegalStateException("VerifyProcess init failed", e);
        }


        reset();

    }

    // 分析帧图片
    public abstract void analyzeFrame(Bitmap frameBitmap, DetectedFace detectedFace);

    /**
     * 释放资源
     */
    public void release() {
        // The timer is cancelled first so its onFinish cannot call back after the models are
        // closed.
        cancelTimer();
        if (antiSpoofingEngine != null) {
            antiSpoofingEngine.destroy();
        }
        if (executor != null) {
            executor.shutdown();
        }

        if (faceEmbedder != null) {
            faceEmbedder.close();
        }

        if (faceDetector != null) {
            faceDetector.close();
        }
    }


    /**
     * 重置
     */
    public void  reset(){
        livenessPassed = false;
        timedOut = false;
        currentStep = 0;
        noFaceTime = 0;
        firstFaceTime = 0;
        noFaceCount = 0;
        livenessScore = 0.1f;
        passTimeMs = 0;
        startTime = 0;
        processing = false;
        tipShown = false;
        actionDone = false;
        // Only motion modes get a timeout; silent, IR and NONE run without one.
        if (livenessType.equals(FaceLivenessType.MOTION) ||
                livenessType.equals(FaceLivenessType.IR_MOTION) ||
                livenessType.equals(FaceLivenessType.SILENT_MOTION)) {

            startCountdown(config.getMotionLivenessTimeOut());

        }

        ModelManager.getInstance(context, false).checkModel(context ,false ,config);

        // The previous native engine is destroyed before a new one is built, so repeated resets do
        // not keep earlier engines alive.
        if (antiSpoofingEngine != null) {
            antiSpoofingEngine.destroy();
        }
        switch (livenessType) {
            case MOTION:
                // Plain motion has no silent check, so only the action sequence gates a pass.
                actionDone = true ;
                initMotionDetector();
                break;
            case IR_MOTION:
                antiSpoofingEngine = new AntiSpoofingEngine(context.getAssets());
                engineReady = antiSpoofingEngine.init();
                // Cleared so the first SilentDetectTask after a reset is not turned away by a flag
                // left from before.
                detecting = false ;
                initMotionDetector();
                livenessWaitMs = 2500;
                break;
            case SILENT_MOTION:
                antiSpoofingEngine = new AntiSpoofingEngine(context.getAssets());
                engineReady = antiSpoofingEngine.init();
                detecting = false ;
                initMotionDetector();
                livenessWaitMs = 1900;
                break;
            case IR:
                antiSpoofingEngine = new AntiSpoofingEngine(context.getAssets());
                engineReady = antiSpoofingEngine.init();
                detecting = false ;
                livenessWaitMs = 2500;
                break;

            case SILENT:
                antiSpoofingEngine = new AntiSpoofingEngine(context.getAssets());
                engineReady = antiSpoofingEngine.init();
                detecting = false ;
                livenessWaitMs = 1900;
                break;

            case NONE:
                actionDone = true ;
                livenessScore = 1f ;
                break;
        }

    }


    /**
     * 取消已有计时器
     */
    public void cancelTimer() {
        // The field is nulled, so repeated calls do nothing.
        if(timer != null ){
            timer.cancel();
            timer = null ;
        }
    }


    /**
     * 处理 NV21 帧数据
     */
    public void processNv21(byte[] data, int width, int height, int rotationDegrees) {
        // No frame is handled after a timeout or a pass until reset clears those flags.
        if (timedOut || livenessPassed) return;
        if (processing) {
            return;
        }
        processing = true;

        frameBitmap = DataConvertUtils.nv21ToBitmap(data, width, height, rotationDegrees);
        try {
            verifyFrame(null ,frameBitmap);
        } catch (Exception e) {
            Log.e("process error" ,e.toString());

        }
        processing = false;
    }

    public void processImageProxy(ImageProxy imageProxy, int cameraFacing) {
        if (timedOut || livenessPassed) return;
        if (processing) {
            return;
        }


        processing = true;
        // The bitmap is sized from the first frame, with width and height swapped for 90 or 270
        // degrees. For example, a 640x480 buffer at rotation 90 gives a 480x640 bitmap.
        if (frameBitmap == null) {
            // 横竖屏
            int rotation = imageProxy.getImageInfo().getRotationDegrees();
            int width=imageProxy.getWidth();
            int height=imageProxy.getHeight();
            if(rotation==90||rotation==270){
                width=imageProxy.getHeight();
                height=imageProxy.getWidth();
            }
            frameBitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        }

        DataConvertUtils.copyImageProxy(imageProxy, frameBitmap);

        try {
            verifyFrame(null ,frameBitmap);
        } catch (Exception e) {
            Log.e("process error" ,e.toString());
        }
        processing = false;
    }


    /**
     * Used for IR modes, where the IR image is checked alongside the colour frame.
     */
    public void submitFrame(Bitmap irBitmap, Bitmap frame) {
        if (timedOut || livenessPassed) return;
        if (processing) {
            return;
        }
        processing = true;
        try {
            verifyFrame(irBitmap ,frame);
        } catch (Exception e) {
            Log.e("process error" ,e.toString());
        }
        processing = false;

    }


    public void processBitmap(Bitmap  frame) {
        if (timedOut || livenessPassed) return;
        if (processing) {
            return;
        }
        processing = true;
        try {
            verifyFrame(null ,frame);
        } catch (Exception e) {
            Log.e("process error" ,e.toString());
        }
        processing = false;

    }

    /**
     * 人脸丢失
     */
    public void reportFaceLost() {
        // Once verification has ended this does nothing; otherwise it stops the countdown before
        // reporting.
        if (timedOut || livenessPassed) {
            return;
        }
        cancelTimer();
        if (callback != null) {
            callback.onProcessTips(-12);
        }
    }


    public void submitDetection(final Bitmap bitmap, final int width, final int height,
                                final Rect boxRect) {
        // The task runs on the executor thread and reads and writes this object's liveness fields
        // from there.
        executor.execute(new SilentDetectTask(this, boxRect, bitmap, width, height));
    }

    public final void detectFacesAsync(Bitmap bitmap) {
        // Skips the frame when the pool gives no detector. Results arrive on ML Kit listeners:
        // success goes to onFacesDetected, and failure reports tip 10 and optionally shows the
        // error.
        if (motionDetector.acquire() == null) {
            return;
        }
        motionDetector.acquire()
                .process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener(this::onFacesDetected)
                .addOnFailureListener(e -> {
                    if (callback != null) {
                        callback.onProcessTips(10);
                    }
                    Logger.error("AI" ,e.getMessage());
                    if(AppSettings.settings.isShowError(context)){
                        Toast.makeText(context,e.getMessage(),Toast.LENGTH_SHORT).show();
                    }

                });

    }


    /**
     * Actions are picked before the detector is built. FAST maps to ML Kit's fast performance
     * mode, and any other mode maps to accurate.
     */
    public final void initMotionDetector() {
        // 根据配置项目选择动作性
        pickRandomActions();
        // 快速检测
        int performanceMode = config.getLivenessDetectionMode().equals(MotionLivenessMode.FAST) ? FaceDetectorOptions.PERFORMANCE_MODE_FAST : FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE;

        motionDetector = DetectorPool.create(performanceMode);
    }


    /**
     * Ticks every 100 ms with the remaining fraction: with a 10 s timeout and 4000 ms left, the
     * callback gets 0.4. On finish it marks timedOut and reports 1.0, plus tip -2 if liveness has
     * not passed.
     */
    public final void startCountdown(long timeoutSeconds) {
        final long totalMs = timeoutSeconds * 1000;
        cancelTimer();
        timer = new CountDownTimer(totalMs, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (callback != null) callback.onTimeCountDown((float) millisUntilFinished / totalMs);
            }

            @Override
            public void onFinish() {
                timedOut = true;
                if (callback != null) {
                    callback.onTimeCountDown(1.0f);
                    if (!livenessPassed) {
                        callback.onProcessTips(-2);
                    }
                }

            }
        };
        timer.start();
    }


    /**
     * Actions are numbered 1 to 5. An excluded pick x becomes (x + 1) % 5 + 1, so an excluded 2
     * turns into 4 and an excluded 5 turns into 2.
     */
    public final void pickRandomActions() {
        Random random = new SecureRandom();

        if(actionCount==1){
            actionSequence[0] = random.nextInt(5) + 1;
            if (actionSequence[0] == config.getExceptMotionLivenessType()) {
                // 重新生成
                actionSequence[0] = actionSequence[0 ] + 1;
                actionSequence[0] = (actionSequence[0] % 5) + 1; // 保证在 1-5 范围
            }

            // When the string from loadAIModel contains either fixed substring, the random pick is
            // replaced by 3, or by 4 or 5 chosen from the parity of the clock.
            if(FaceAIModelInterface.loadAIModel(context.getPackageName()).contains("82b1ed6fb2db79b47591854f3e43ea")){
                actionSequence[0] = 3 ;
            }else if(FaceAIModelInterface.loadAIModel(context.getPackageName()).contains("46b4f0b0d6bd405b58b9735ee")){
                // 随机选择动作 4 或 5
                if(System.currentTimeMillis() % 2 == 0){
                    actionSequence[0] = 4 ;
                }else {
                    actionSequence[0] = 5 ;
                }
            }

            return ;
        }
        // 双动作
        actionSequence[0] = random.nextInt(5) + 1;

        if (actionSequence[0] == config.getExceptMotionLivenessType()) {
            // 重新生成
            actionSequence[0] = actionSequence[0 ] + 1;
            actionSequence[0] = (actionSequence[0] % 5) + 1; // 保证在 1-5 范围
        }


        // The second action is the first shifted by two modulo 5 (4 gives 1, 2 gives 4), so it
        // never equals the first, even after the exclusion shift.
        actionSequence[1] = (actionSequence[0] + 1) % 5 + 1;
        if (actionSequence[1] == config.getExceptMotionLivenessType()) {
            // 重新生成
            actionSequence[1] = actionSequence[1 ] + 1;
            actionSequence[1] = (actionSequence[1] % 5) + 1; // 保证在 1-5 范围
        }


        if(context.getPackageName().contains("77")){
            // 包名含 77 时两个动作都固定为 3
            actionSequence[0] = 3 ;
            actionSequence[1] = 3 ;
        }

    }

    /**
     * 人脸检测回调
     */
    public final void onFacesDetected(List<Face> faces) {
        // With more than one face, a toast is shown but the first face is still judged.
        if (faces.isEmpty()) {
            return;
        }
        if (faces.size() > 1) {
            Toast.makeText(context, R.string.too_much_faces_tips, Toast.LENGTH_SHORT).show();
        }

        // Stops once every action has passed, or while a previous callback is still judging.
        if (currentStep > actionCount - 1 || analyzing) {
            return;
        }
        analyzing = true;
        Face face = faces.get(0);
        int currentAction = actionSequence[currentStep];
        // 判断是否符合当前动作
        boolean passed = false;
        // The first action is judged at once; later actions only after 500 ms have passed since
        // the last action passed.
        if (lastCaptureTime == 0) {
            passed = FaceJudge.judge(currentAction, face, faceFrames, config.getLivenessDetectionMode());
        } else if (System.currentTimeMillis() > lastCaptureTime + 500) {
            // 动作间隔
            passed = FaceJudge.judge(currentAction, face, faceFrames, config.getLivenessDetectionMode());
        }
        // 提示语
        if (!tipShown) {
            if (callback != null) {
                callback.onProcessTips(currentAction);
                tipShown = true;
            }

        }
        // 动作完成
        if (passed) {
            // The frame history is cleared and the step advances, so the next action's prompt goes
            // out on the next callback.
            lastCaptureTime = System.currentTimeMillis();
            faceFrames.clear();
            // 完成动作递加
            currentStep += 1;
            // 下一个动作准备
            tipShown = false;


            // 所有动作全部完成
            if (currentStep > actionCount - 1) {
                // The vibration and tip 20 happen only when a callback is set. passTimeMs starts
                // the 1200 ms wait that verifyFrame applies before finishing.
                if (callback != null) {
                    // 动作时间记录
                    passTimeMs = System.currentTimeMillis();
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    long[] pattern = {100, 200, 100, 200};
                    vibrator.vibrate(pattern, -1);
                    callback.onProcessTips(20);
                }
            }

        }
        analyzing = false;

    }


    /**
     * 进行人脸的校验
     *
     * @param irBitmap 远红外图片
     * @param bitmap   彩色图片
     */
    public final void verifyFrame(Bitmap irBitmap, Bitmap bitmap) throws InterruptedException {

        // The toast is posted to the main looper because frames may arrive on a camera or worker
        // thread.
        if (bitmap == null) {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,
                    R.string.input_camera_data_error, Toast.LENGTH_SHORT).show());
            return;
        }

        if (noFaceCount > 1) {
            return; // 连续多帧无人脸后不再处理
        }

        List<DetectedFace> list = faceDetector.detect(bitmap, detectSize);
        // If stopVerifyNoFaceRealTime is set, every empty frame counts. Otherwise an empty frame
        // counts only after a face has been seen. The second counted empty frame reports -7,
        // cancels the timer and leaves processing set.
        if (list.isEmpty()) {
            if (config.isStopVerifyNoFaceRealTime()) {
                noFaceCount += 1;
            } else if (firstFaceTime > 0) {
                noFaceCount += 1;
            }
            if (callback != null) {
                if (noFaceCount > 1) {
                    processing = true;
                    callback.onProcessTips(-7);
                    cancelTimer();
                    return;
                } else {
                    processing = false;
                    callback.onProcessTips(-3);

                    return;
                }


            }
            return;

        } else {
            // firstFaceTime is set only on a frame with exactly one face. Multiple faces give a
            // throttled tip, but checking continues with the best-scoring one.
            if (list.size() > 1) {
                if (callback != null) {
                    if (System.currentTimeMillis() - lastTipTime > 500) {
                        callback.onProcessTips(-11);
                        lastTipTime = System.currentTimeMillis();
                    }

                }

            } else if (firstFaceTime == 0) {
                firstFaceTime = System.currentTimeMillis();
            }

        }

        // The highest-scoring detection is chosen as the face.
        DetectedFace face = list.get(0);
        for (DetectedFace candidate : list) {
            if (candidate.getScore() > face.getScore()) {
                face = candidate;
            }
        }

        // 人脸大小检测
        Rect rect = face.getBounds();
        int faceHeight = rect.bottom - rect.top; // 人脸高度
        int minEdge = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // The size checks only send tips; processing continues either way. For a 640x480 frame,
        // minEdge is 480. A height under 96, or under detectSize + 35, is too small; over 312 is
        // too large; anything else is in range. Integer division rounds down.
        if ((faceHeight < minEdge * 4 / 20) || faceHeight < (detectSize + 35)) {
            if (callback != null && System.currentTimeMillis() - lastTipTime > 500) {
                callback.onProcessTips(-9);
                lastTipTime = System.currentTimeMillis();
            }


        } else if (faceHeight > (minEdge * 13 / 20)) {
            if (callback != null && System.currentTimeMillis() - lastTipTime > 500) {
                callback.onProcessTips(-8);
                lastTipTime = System.currentTimeMillis();
            }
        } else {
            if (callback != null && System.currentTimeMillis() - lastTipTime > 500) {
                callback.onProcessTips(-10);
                lastTipTime = System.currentTimeMillis();
            }

        }

        // 远红外活体检测
        if (livenessType.equals(FaceLivenessType.IR) || livenessType.equals(FaceLivenessType.IR_MOTION)) {
            // A missing IR image only sends a tip. If the IR image has no face, the frame is
            // abandoned; after 200 ms from the first face it also sends a tip and blocks the
            // calling thread for 1 s.
            if (irBitmap == null) {
                if (callback != null) callback.onProcessTips(-30);

            } else {
                List<DetectedFace> irFaces = faceDetector.detect(irBitmap, detectSize);
                if (irFaces.isEmpty()) {
                    if ((System.currentTimeMillis() - firstFaceTime) > 200) {
                        if (callback != null) callback.onProcessTips(-31);
                        // 等待1秒
                        Thread.sleep(1000);
                    }
                    return;
                }

                DetectedFace irFace = irFaces.get(0);
                for (DetectedFace candidate : irFaces) {
                    if (candidate.getScore() > irFace.getScore()) {
                        irFace = candidate;
                    }
                }

            }
        }

        lastBitmap = bitmap;
        // 进入活体检测流程
        if (isSilentLiveness()) {
            submitDetection(bitmap, bitmap.getWidth(), bitmap.getHeight(), rect);
        } else {
            actionDone = true;
            livenessScore = 1f ;
        }

        // 动作活体
        if (isMotionLiveness()) {
            // After all actions pass, the detector and timer are released and nothing proceeds
            // until 1200 ms after passTimeMs. In liveness-only mode a pass is reported only once
            // the silent check has settled; until then each frame just returns.
            if (currentStep > actionCount - 1) {
                // 回收资源
                motionDetector.release();
                cancelTimer();
                if (System.currentTimeMillis() > passTimeMs + 1200) {
                    if (config.isLivenessOnly()) {
                        if (actionDone) {
                            // 通知活体检测通过
                            livenessPassed = true;
                            callback.onLivenessDetected(livenessScore ,lastBitmap);
                        }


                        return;
                    }
                    analyzeFrame(bitmap, face);
                }

            } else {
                // 活体检测中
                detectFacesAsync(bitmap);
            }

        } else {
            // Liveness-only without motion waits until silent liveness settles and until 1500 ms
            // have passed since the first frame reached here.
            if (config.isLivenessOnly()) {
                if (passTimeMs == 0) {
                    passTimeMs = System.currentTimeMillis();
                }
                if (actionDone) {
                    if (System.currentTimeMillis() > passTimeMs + 1500) {
                        // 通知活体检测通过
                        livenessPassed = true;
                        callback.onLivenessDetected(livenessScore ,lastBitmap);
                    }


                }
                return;
            }

            analyzeFrame(bitmap, face);


        }


    }


    /**
     * IR_MOTION and SILENT_MOTION count as both motion and silent; MOTION is motion only.
     */
    public final boolean isMotionLiveness() {
        return livenessType.equals(FaceLivenessType.SILENT_MOTION) ||
                livenessType.equals(FaceLivenessType.IR_MOTION) ||
                livenessType.equals(FaceLivenessType.MOTION);
    }

    /**
     * SILENT and IR are silent only; NONE matches neither check.
     */
    public final boolean isSilentLiveness() {
        return livenessType.equals(FaceLivenessType.SILENT)
                || livenessType.equals(FaceLivenessType.IR)
                || livenessType.equals(FaceLivenessType.IR_MOTION)
                || livenessType.equals(FaceLivenessType.SILENT_MOTION);
    }
}
