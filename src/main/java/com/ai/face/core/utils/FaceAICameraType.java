/*
 * Integer codes for the camera source; both builders default to SYSTEM_CAMERA and take these
 * values through setCameraType.
 */
package com.ai.face.core.utils;

import androidx.annotation.Keep;

@Keep
public class FaceAICameraType {
    /**
     * 系统Camera
     */
    public static final int SYSTEM_CAMERA = 1;

    /**
     * 外接UVC RGB摄像头
     */
    public static final int UVC_CAMERA_RGB = 2;

    /**
     * 外接UVC RGB/IR双目摄像头
     */
    public static final int UVC_CAMERA_RGB_IR = 3;

}
