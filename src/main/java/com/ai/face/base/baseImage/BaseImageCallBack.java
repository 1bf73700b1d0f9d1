/*
 * Receives capture prompt codes and the final cropped face with its liveness score and brightness.
 */
package com.ai.face.base.baseImage;

import android.graphics.Bitmap;

public abstract class BaseImageCallBack  {
    public abstract void onProcessTips(int TipState);
    @Deprecated
    public void onCompleted(Bitmap baseImage,float LiveScore){}
    public void onCompleted(Bitmap baseImage,float LiveScore,float Brightness){}
}
