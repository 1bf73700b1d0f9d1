/*
 * Gives callers a single entry point for face verification. setDetectorParams checks the license,
 * validates a FaceProcessBuilder and creates the FaceVerifyProcess2 that every frame method passes
 * its input to. The goVerify methods accept an ImageProxy, an RGB bitmap, NV21 bytes or an RGB and
 * IR pair, and each logs and returns while no process exists. pauseProcess, retryVerify and
 * destroyProcess act on that same process, while evaluateFaceSimi compares two bitmaps without it.
 */
package com.ai.face.faceVerify.verify;

import log.SecurityChecker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import androidx.camera.core.ImageProxy;

import com.ai.face.lib.R;
import com.ndk.face.FaceAIModelInterface;

public class FaceVerifyUtils {

    /**
     * Null until setDetectorParams runs; each call to that method replaces the reference.
     */
    private FaceVerifyProcess process;

    public enum BitmapType {
        /**
         * 红外(Infrared Radiation) 图像
         */
        IR,
        /**
         * 普通RGB图像
         */
        RGB
    }


    /**
     * 输入ImageProxy
     */
    public void goVerifyWithImageProxy(ImageProxy imageProxy, int cameraFacing) {
        // Delegates to goVerify, so that method's null check applies here too.
        goVerify(imageProxy, cameraFacing);
    }




    /**
     * 输入RGB Bitmap
     *
     * @param bitmap RGB
     */
    public void goVerifyWithBitmap(Bitmap bitmap) {
        if (process == null) {
            Log.e("AI", "没有初始化，init failed。please call faceDetectorUtils.setDetectorParams()");
            return;
        }
        process.processBitmap(bitmap);
    }

    /**
     * 输入NV21数据
     *
     * @param nv21 原始数据
     * @param w 宽度
     * @param h 高度
     */
    public void goVerifyWithNV21Bytes(byte[] nv21,int w,int h,int degrees) {
        if (process == null) {
            Log.e("AI", "没有初始化，init failed。please call faceDetectorUtils.setDetectorParams()");
            return;
        }
        // Width, height and rotation are passed on unchanged with the byte array.
        process.processNv21(nv21,w,h,degrees);
    }






    @Deprecated
    public void goVerify(ImageProxy imageProxy, int cameraFacing) {
        if (process == null) {
            Log.e("AI", "没有初始化，init failed。please call faceDetectorUtils.setDetectorParams()");
            return;
        }

        process.processImageProxy(imageProxy,cameraFacing);
    }









    /**
     * RGB + IR 双摄输入
     *
     * @param rgbBitmap RGB图像
     * @param irBitmap  IR图像
     */
    public void goVerifyWithIR(Bitmap rgbBitmap, Bitmap irBitmap) {
        if (process == null) {
            Log.e("AI", "没有初始化，init failed,please call faceDetectorUtils.setDetectorParams()");
            return;
        }

        int inputW = 640;   // RGB 宽
        int irW = 640;      //灰度图像 宽

        if (rgbBitmap.getHeight() <= 1280) {
            inputW = rgbBitmap.getWidth();
        }
        if (irBitmap.getHeight() <= 1280) {
            irW = irBitmap.getWidth();
        }

        // The IR bitmap is passed first and the RGB bitmap second; keep this order if either side
        // changes.
        process.submitFrame(irBitmap, rgbBitmap);
    }








    /**
     * 暂停
     */
    public void pauseProcess() {
        if(process!=null) {
            // Pausing works by telling the process the face was lost; nothing happens when no
            // process exists.
            process.reportFaceLost();
        }
    }


    /**
     * 设置检测参数
     *
     * @param param FaceProcessBuilder
     */
    public void setDetectorParams(FaceProcessBuilder param) {
        // The threshold and timeout checks only warn; step size and compare time are corrected on
        // param itself before the process is built.
        FaceAIModelInterface.checkLicense(param.getLicense());//SDK 相关

        // Only warns; a Context of another type still goes on to build the process.
        if ((!(param.getContext() instanceof Activity) && !(param.getContext() instanceof Application))) {
            Log.e("FaceAISDK", "Context Type should be Activity/Application Context");
            Toast.makeText(param.getContext(), R.string.context_type_error, Toast.LENGTH_SHORT).show();
        }

        // The bounds are exclusive, so 0.75 and 0.95 themselves raise no warning.
        if (param.getThreshold() > 0.95f || param.getThreshold() < 0.75f) {
            //推荐设置0.75-0.95之间
            Toast.makeText(param.getContext(), R.string.threshold_scope_tips, Toast.LENGTH_SHORT).show();
        }


        if (param.getSilentLivenessThreshold() > 0.95f || param.getSilentLivenessThreshold() < 0.66f) {
            //静默活体阈值推荐设置0.66-0.95之间
            Toast.makeText(param.getContext(), R.string.silent_threshold_scope_tips, Toast.LENGTH_SHORT).show();
        }

        // Example: a step size of 3 or -1 becomes 0.
        if (param.getMotionLivenessStepSize() > 2|| param.getMotionLivenessStepSize() < 0) {
            //步骤数，0-2之间
            param.setMotionLivenessStepSize2(0);
            Toast.makeText(param.getContext(), R.string.liveness_step_size, Toast.LENGTH_SHORT).show();
        }
        // Example: 8000 or 2500 becomes 5000, while 3000 and 6000 are kept.
        if (param.getCompareDurationTime() > 6000||param.getCompareDurationTime()<3000) {
            param.setCompareDurationTime2(5000);//比对时长不在3-6秒之间，重置为5秒
            Toast.makeText(param.getContext(), R.string.compare_time_scope_tips, Toast.LENGTH_SHORT).show();
        }

        if (param.getMotionLivenessTimeOut()>22){
            //活体检测超时时间超过 22 秒
            Toast.makeText(param.getContext(), R.string.timeout_scope_tips, Toast.LENGTH_SHORT).show();
        }
        if (param.getMotionLivenessTimeOut()<3){
            //活体检测超时时间太短
            Toast.makeText(param.getContext(), R.string.timeout_scope_tips, Toast.LENGTH_LONG).show();
        }
        // Built after the corrections, so the process sees the corrected step size and compare
        // time; an earlier process is replaced here without being released.
        process = new FaceVerifyProcess2(param);
    }


    /**
     * 重新比对
     */
    public void retryVerify() {
        // Unlike the other entry points, this one has no null check, so setDetectorParams must
        // have run first.
        process.reset();
    }


    /**
     * 销毁
     */
    public void destroyProcess() {
        if (process != null) {
            // Releases only the current process; the field still holds its reference afterwards.
            process.release();
        }
    }


    /**
     * 人脸相似度比对
     */
    public float evaluateFaceSimi(Context context, Bitmap bitmap1, Bitmap bitmap2) {
        // Uses a new evaluator for each call and does not depend on setDetectorParams.
        return new FaceSimilarityEvaluator().evaluate(context, bitmap1, bitmap2);
    }

    /**
     * 打印信息
     */
    public void printInfo(Context context) {
        SecurityChecker.printInfo(context);
    }

}
