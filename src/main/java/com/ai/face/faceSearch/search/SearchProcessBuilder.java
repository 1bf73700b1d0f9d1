/*
 * Collects face-search settings in the nested Builder and turns them into the public final fields
 * of a SearchProcessBuilder. A caller creates a Builder with a Context, chains setters that each
 * return the same Builder, then calls create, which passes the Builder to the outer constructor to
 * copy every field. Options that are never set keep the Builder defaults: threshold 0.85, a 2000
 * ms search interval, N_SEARCH_1 and SYSTEM_CAMERA. The resulting object is read through its
 * getters or its public fields.
 */
package com.ai.face.faceSearch.search;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

import com.ai.face.core.utils.FaceAICameraType;

public class SearchProcessBuilder {
    public final Context context;
    public final SearchProcessCallBack processCallBack;
    public final float threshold;
    public final String faceLibFolder;
    public final long searchIntervalTime;
    public final LifecycleOwner lifecycleOwner;
    /**
     * A boxed Boolean, so it stays null unless setDetectionMask was called; it has no getter, so
     * readers use the field directly.
     */
    public final Boolean detectionMask;
    public final String licenceKey;
    public final SearchType searchType;
    /**
     * Holds one of the FaceAICameraType codes; nothing in this class checks the value.
     */
    public final int cameraType;
    public final boolean needNirLiveness;
    public final boolean isImageFlipped;
    public final boolean needRGBLiveness;
    public final boolean callBackAllMatch;
    public final boolean isMirror;


    /**
     * 搜索模式: N搜1 和 N搜M
     */
    public enum SearchType {
        /**
         * 人脸搜索: N搜1
         */
        N_SEARCH_1,

        /**
         * N搜M
         */
        N_SEARCH_M
    }



    /**
     * Copies each Builder field once; the fields are final, so later setter calls on the same
     * Builder do not change an object that has already been created.
     */
    public SearchProcessBuilder(Builder builder) {
        this.context = builder.context;
        this.processCallBack = builder.processCallBack;
        this.threshold = builder.threshold;
        this.faceLibFolder = builder.faceLibFolder;
        this.licenceKey = builder.licenceKey;
        this.lifecycleOwner = builder.owner;
        this.searchIntervalTime = builder.searchIntervalTime;
        this.detectionMask = builder.detectionMask;
        this.searchType = builder.searchType;
        this.cameraType = builder.cameraType;
        this.isImageFlipped = builder.isImageFlipped;
        this.isMirror = builder.isMirror;
        this.needNirLiveness = builder.needNirLiveness;
        this.needRGBLiveness =builder.needRGBLiveness;
        this.callBackAllMatch = builder.callBackAllMatch;;

    }

    public long getSearchIntervalTime() {
        return searchIntervalTime;
    }

    public boolean isNeedNirLiveness() {
        return needNirLiveness;
    }

    public SearchType getSearchType() {
        return searchType;
    }

    public int getCameraType() {
        return cameraType;
    }


    public boolean isImageFlipped() {
        return isImageFlipped;
    }

    public boolean isMirror() {
        return isMirror;
    }

    public boolean isCallBackAllMatch() {
        return callBackAllMatch;
    }

    public LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    public String getLicenceKey() {
        return licenceKey;
    }

    public Context getContext() {
        return context;
    }

    public float getThreshold() {
        return threshold;
    }

    public String getFaceLibFolder() {
        return faceLibFolder;
    }

    public SearchProcessCallBack getProcessCallBack() {
        return processCallBack;
    }



    /**
     * Mutable staging object: every setter returns this so calls can be chained, and create can be
     * called more than once to produce separate snapshots.
     */
    public static class Builder {
        private final Context context;
        private SearchProcessCallBack processCallBack;
        /**
         * Match threshold used when setThreshold is never called.
         */
        private float threshold = 0.85f;
        private LifecycleOwner owner;
        private String faceLibFolder;
        private String licenceKey;
        private Boolean detectionMask;
        /**
         * The unit is milliseconds, as 2 * 1000 gives 2000.
         */
        private long searchIntervalTime = 2 * 1000;//多少秒检索一次，默认2秒
        private SearchType searchType = SearchType.N_SEARCH_1;
        private int cameraType = FaceAICameraType.SYSTEM_CAMERA;

        // 是否需要红外活体检测验证
        private boolean needNirLiveness;
        /**
         * Unlike needNirLiveness, this flag has no getter on the outer class, so it is read
         * through the public field.
         */
        private boolean needRGBLiveness;

        @Deprecated
        private boolean isImageFlipped;
        private boolean isMirror;
        private boolean callBackAllMatch;

        /**
         * The Context is the only required value and is final; every other field keeps its default
         * until its setter runs.
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * 设置检索的间隔时间
         */
        public Builder setSearchIntervalTime(long searchIntervalTime) {
            // No range check is done here, so zero or negative intervals are passed on unchanged.
            this.searchIntervalTime = searchIntervalTime;
            return this;
        }


        /**
         *  是否需要RGB图像真人活体检测
         */
        public Builder setNeedRGBLiveness(boolean needRGBLiveness) {
            this.needRGBLiveness = needRGBLiveness;
            return this;
        }


        /**
         * 设置红外活体检测 ： Near infrared(近红外)
         */
        public Builder setNeedNirLiveness(boolean needNirLiveness) {
            this.needNirLiveness = needNirLiveness;
            return this;
        }

        public Builder setMirror(boolean mirror) {
            isMirror = mirror;
            return this;
        }


        /**
         * 设置检索类型
         *
         * @param searchType SearchType.N_SEARCH_1: N搜1 ; SearchType.N_SEARCH_M : N搜M
         */
        public Builder setSearchType(SearchType searchType) {
            this.searchType = searchType;
            return this;
        }


        /**
         * 设置Camera类型
         *
         * @param cameraType int类型：SYSTEM_CAMERA = 1; UVC_CAMERA_RGB = 2 ;UVC_CAMERA_RGB_IR = 3;
         */
        public Builder setCameraType(int cameraType) {
            // Any int is accepted; values other than 1, 2 and 3 are not rejected here.
            this.cameraType = cameraType;
            return this;
        }

        /**
         * 是否实时返回所有比对结果，默认false
         */
        public Builder setCallBackAllMatch(boolean callBackAllMatch) {
            this.callBackAllMatch = callBackAllMatch;
            return this;
        }

        @Deprecated
        public Builder setImageFlipped(Boolean isImageFlipped) {
            this.isImageFlipped = isImageFlipped;
            return this;
        }


        public Builder setLicenceKey(String licenceKey) {
            this.licenceKey = licenceKey;
            return this;
        }



        /**
         * @param detectionMask 是否检测口罩
         */
        public Builder setDetectionMask(boolean detectionMask) {
            // Autoboxed into the Boolean field, so after this call the field is no longer null.
            this.detectionMask = detectionMask;
            return this;
        }


        public Builder setLifecycleOwner(LifecycleOwner owner) {
            this.owner = owner;
            return this;
        }



        public Builder setProcessCallBack(SearchProcessCallBack processCallBack) {
            this.processCallBack = processCallBack;
            return this;
        }


        /**
         * 设置本地人脸库文件夹
         */
        public Builder setFaceLibFolder(String faceLibFolder) {
            this.faceLibFolder = faceLibFolder;
            return this;
        }


        /**
         * @param threshold 比对阈值，默认0.85
         */
        public Builder setThreshold(float threshold) {
            // Stored as given, with no range check in this class.
            this.threshold = threshold;
            return this;
        }


        /**
         * Each call builds a new SearchProcessBuilder from the Builder's current values.
         */
        public SearchProcessBuilder create() {
            return new SearchProcessBuilder(this);
        }


    }
}
