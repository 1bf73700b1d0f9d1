/*
 * Integer tip codes passed to SearchProcessCallBack.onProcessTips. Codes 0 to 10 report engine
 * state or per-face conditions, and -1 to -3 report an empty face library, no match above the
 * threshold and an unsupported camera. Declaration order does not follow value order
 * (IR_LIVE_ERROR is 8 but is declared before MASK_DETECTION at 4), so compare against the
 * constants.
 */
package com.ai.face.faceSearch.search;

public abstract class SearchProcessTipsCode {

    /**
     *  引擎初始化中...
     */
    public final static int EMGINE_INITING = 0;

    /**
     * 搜索准备好了
     */
    public final static int SEARCH_PREPARED = 1;


    /**
     *  搜索中
     */
    @Deprecated
    public final static int SEARCHING = 2;

    /**
     * 没有真人活体
     */
    public final static int NO_LIVE_FACE = 3;


    /**
     * 红外活体失败代码
     */
    public final static int IR_LIVE_ERROR = 8;

    /**
     * 检测带口罩了
     */
    public final static int MASK_DETECTION = 4;

    /**
     * 阈值设置错误
     */
    public final static int THRESHOLD_ERROR = 5;

    /**
     * 人脸太小
     */
    public static final int FACE_TOO_SMALL = 6;

    /**
     * 有多个人
     */
    public final static int TOO_MUCH_FACE = 7;

    /**
     * 本地底库为空
     */
    public static final int FACE_DIR_EMPTY = -1;

    /**
     * 没有匹配到，相似度低于指定阈值
     */
    public static final int NO_MATCHED = -2;

    /**
     * 不支持的Camera设备
     */
    public static final int UN_SUPPORT_CAMERA = -3;


    /**
     * 脸过大
     */
    public final static int FACE_TOO_LARGE = 9;

    /**
     * 脸大小合适
     */
    public final static int FACE_SIZE_FIT = 10;


}
