/*
 * Receives events from the face search process. Only onProcessTips must be implemented; every
 * other hook has an empty default body, so subclasses override just what they need. Tip codes come
 * from SearchProcessTipsCode.
 */
package com.ai.face.faceSearch.search;

import android.graphics.Bitmap;

import com.ai.face.faceSearch.utils.FaceSearchResult;

import java.util.List;

public abstract class SearchProcessCallBack {

    /**
     * face detection
     */
    public void onFaceDetected(List<FaceSearchResult> faceSearchResults) {
    }

    public void onFaceMatched(List<FaceSearchResult> faceSearchResults,Bitmap cropFaceBitmap) {
    }


    public void onMostSimilar(String name , float mostSimilar ,Bitmap faceBitmap) {
    }


    /**
     * 检测提示
     */
    public abstract void onProcessTips(int tipsCode);

    /**
     * 亮度检测
     */
    @Deprecated
    public void onFaceBrightness(float faceBrightness) {
    }


    /**
     * 布控日志
     */
    public void onLog(String log) {
    }



}
