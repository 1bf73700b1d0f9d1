/*
 * Holds the settings for one face-verification run, built through the nested Builder and read by
 * FaceVerifyUtils.setDetectorParams and the verify process. Builder fields start with defaults
 * (threshold 0.85, silent liveness threshold 0.88, two motion steps, a 20 second liveness timeout,
 * a 5000 ms compare window, system camera); setters chain, and create copies the values into this
 * object. Most fields are final, but motionLivenessStepSize and compareDurationTime are not,
 * because setDetectorParams corrects out-of-range values in place through
 * setMotionLivenessStepSize2 and setCompareDurationTime2 before it builds the process.
 */
package com.ai.face.faceVerify.verify;

import android.content.Context;

import com.ai.face.core.utils.FaceAICameraType;
import com.ai.face.faceVerify.verify.liveness.FaceLivenessType;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode;

public class FaceProcessBuilder {
    public final int cameraType;
    public final Context context;
    public final MotionLivenessMode livenessDetectionMode;
    public final int exceptMotionLivenessType;
    public final int motionLivenessTimeOut;
    /**
     * Left non-final so that setMotionLivenessStepSize2 can overwrite it after construction.
     */
    public int motionLivenessStepSize;
    public final FaceLivenessType livenessType;
    public final float threshold;
    public final String license;
    public final float[] faceEmbedding;
    public final boolean livenessOnly;
    public final ProcessCallBack processCallBack;
    /**
     * Milliseconds; the verify process compares it with differences of System.currentTimeMillis.
     */
    public int compareDurationTime;//规定时间内比对，默认5秒
    public final boolean stopVerifyNoFaceRealTime;
    public final float silentLivenessThreshold;


    /**
     * Copies every Builder field; only the two non-final fields can change afterwards, through
     * their setters.
     */
    public FaceProcessBuilder(Builder builder) {
        this.cameraType = builder.cameraType;
        this.context = builder.context;
        this.livenessDetectionMode = builder.livenessDetectionMode;
        this.faceEmbedding = builder.faceEmbedding;
        this.processCallBack = builder.processCallBack;
        this.threshold = builder.threshold;
        this.exceptMotionLivenessType = builder.exceptMotionLivenessType;
        this.motionLivenessTimeOut = builder.motionLivenessTimeOut;
        this.motionLivenessStepSize = builder.motionLivenessStepSize;
        this.silentLivenessThreshold = builder.silentLivenessThreshold;
        this.livenessType = builder.livenessType;
        this.license = builder.license;
        this.livenessOnly = builder.livenessOnly;
        this.stopVerifyNoFaceRealTime = builder.stopVerifyNoFaceRealTime;
        this.compareDurationTime = builder.compareDurationTime;
    }

    public int getCameraType() {
        return cameraType;
    }

    public boolean isStopVerifyNoFaceRealTime() {
        return stopVerifyNoFaceRealTime;
    }

    public int getExceptMotionLivenessType() {
        return exceptMotionLivenessType;
    }

    public FaceLivenessType getLivenessType() {
        return livenessType;
    }

    public MotionLivenessMode getLivenessDetectionMode() {
        return livenessDetectionMode;
    }

    public Context getContext() {
        return context;
    }

    public int getMotionLivenessTimeOut() {
        return motionLivenessTimeOut;
    }

    public ProcessCallBack getProcessCallBack() {
        return processCallBack;
    }


    public float getThreshold() {
        return threshold;
    }

    public float getSilentLivenessThreshold() {
        return silentLivenessThreshold;
    }

    public float[] getFaceEmbedding() {
        return faceEmbedding;
    }

    public boolean isLivenessOnly() {
        return livenessOnly;
    }

    public int getCompareDurationTime() {
        return compareDurationTime;
    }

    public int getMotionLivenessStepSize() {
        return motionLivenessStepSize;

    }

    /**
     * Called by setDetectorParams to force 0 when the step count is outside 0 to 2; it stores any
     * value without checking.
     */
    public void setMotionLivenessStepSize2(int livenessStepSize) {
        this.motionLivenessStepSize = livenessStepSize;
    }
    /**
     * Called by setDetectorParams to reset a value outside 3000 to 6000 to 5000; it stores any
     * value without checking.
     */
    public void setCompareDurationTime2(int compareDurationTime) {
        this.compareDurationTime =compareDurationTime;
    }

    public String getLicense() {
        return license;
    }


    public static class Builder {
        /**
         * Not final, unlike in the search Builder, but only the constructor assigns it.
         */
        private Context context;
        private ProcessCallBack processCallBack;
        /**
         * Default used when setExceptMotionLivenessType is never called.
         */
        private int exceptMotionLivenessType = -1;
        private MotionLivenessMode livenessDetectionMode = MotionLivenessMode.FAST;
        /**
         * Has no default, so it stays null unless setLivenessType is called.
         */
        private FaceLivenessType livenessType;
        private float threshold = 0.85f;
        private float silentLivenessThreshold = 0.88f;
        private boolean livenessOnly = false;
        /**
         * Stays null unless setFaceEmbedding is called; the verify process uses it as the
         * reference side of every similarity computation.
         */
        private float[] faceEmbedding;
        /**
         * setDetectorParams only warns when this is above 22 or below 3; for example 25 or 2 is
         * kept and shows a toast.
         */
        private int motionLivenessTimeOut = 20;//默认活体检测超时时间20S
        /**
         * The valid range is 0 to 2; setDetectorParams replaces any other value with 0.
         */
        private int motionLivenessStepSize = 2;//默认2步
        /**
         * setDetectorParams replaces values below 3000 or above 6000 with 5000. With 5000 the
         * verify process's two-second tip is active, since 5000 > 4888.
         */
        private int compareDurationTime = 5000;//默认5秒
        /**
         * Passed to FaceAIModelInterface.checkLicense when setDetectorParams runs.
         */
        private String license = "FaceAISDK";//商业授权的license
        private int cameraType = FaceAICameraType.SYSTEM_CAMERA;
        private boolean stopVerifyNoFaceRealTime = false;



        public Builder(Context context) {
            this.context = context;
        }

        /**
         * 比对时长的设置，默认5秒
         */
        public Builder setCompareDurationTime(int compareDurationTime) {
            // Milliseconds; for example 8000 is accepted here but later reset to 5000.
            this.compareDurationTime = compareDurationTime;
            return this;
        }

        /**
         * 是否实时暂停Process比对
         */
        public Builder setStopVerifyNoFaceRealTime(boolean stopVerifyNoFaceRealTime) {
            this.stopVerifyNoFaceRealTime = stopVerifyNoFaceRealTime;
            return this;
        }


        public Builder setCameraType(int cameraType) {
            this.cameraType = cameraType;
            return this;
        }

        /**
         * 静默活体验证的阈值
         *
         * @param silentLivenessThreshold 默认0.88
         */
        public Builder setSilentLivenessThreshold(float silentLivenessThreshold) {
            // setDetectorParams warns when this is outside 0.66 to 0.95 but keeps the value.
            this.silentLivenessThreshold = silentLivenessThreshold;
            return this;
        }

        /**
         * 仅进行活体检测
         */
        public Builder setLivenessOnly(boolean livenessOnly) {
            this.livenessOnly = livenessOnly;
            return this;
        }

        /**
         * 静默活体类型
         */
        public Builder setLivenessType(FaceLivenessType livenessType) {
            this.livenessType = livenessType;
            return this;
        }

        /**
         * 活体检测模式
         *
         * @param livenessDetectionMode 默认快速模式
         */
        public Builder setLivenessDetectionMode(MotionLivenessMode livenessDetectionMode) {
            this.livenessDetectionMode = livenessDetectionMode;
            return this;
        }


        /**
         * @param exceptMotionLivenessType 动作活体类型
         */
        public Builder setExceptMotionLivenessType(int exceptMotionLivenessType) {
            this.exceptMotionLivenessType = exceptMotionLivenessType;
            return this;
        }


        /**
         * 设置活体检测步骤数，默认2步
         *
         * @param motionLivenessStepSize ：0 1 2
         */
        public Builder setMotionLivenessStepSize(int motionLivenessStepSize) {
            // No range check here: 3 passes and is reset to 0 later.
            this.motionLivenessStepSize = motionLivenessStepSize;
            return this;
        }

        /**
         * 设置检测超时时长
         */
        public Builder setMotionLivenessTimeOut(int motionLivenessTimeOut) {
            this.motionLivenessTimeOut = motionLivenessTimeOut;
            return this;
        }



        public Builder setProcessCallBack(ProcessCallBack processCallBack) {
            this.processCallBack = processCallBack;
            return this;
        }

        /**
         * 设置人脸特征值
         */
        public Builder setFaceEmbedding(float[] faceEmbedding) {
            // The array is kept by reference, not copied, so changing it afterwards changes what
            // the process compares against.
            this.faceEmbedding = faceEmbedding;
            return this;
        }


        /**
         * @param threshold 比对阈值：大于该值为同一个人，默认0.85
         */
        public Builder setThreshold(float threshold) {
            // setDetectorParams warns when this is outside 0.75 to 0.95 but keeps the value.
            this.threshold = threshold;
            return this;
        }

        /**
         * Each call creates a new object from the Builder's current values.
         */
        public FaceProcessBuilder create() {
            return new FaceProcessBuilder(this);
        }


    }
}
