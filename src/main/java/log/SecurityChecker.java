/*
 * Writes three info lines under one tag. The model line calls the native loader again on each call
 * instead of reusing a stored result.
 */
package log;

import android.content.Context;
import android.os.Build;

import com.ndk.face.FaceAIModelInterface;

/**
 * 打印包名、模型信息与设备信息
 */
public final class SecurityChecker {

    private static final String TAG = "FaceAISDK";

    public static void printInfo(Context context) {
        String packageName = context.getPackageName();
        Logger.info(TAG, "Package: " + packageName);
        Logger.info(TAG, "Model: " + FaceAIModelInterface.loadAIModel(packageName));
        Logger.info(TAG, "Device: " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
    }
}
