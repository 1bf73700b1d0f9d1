/*
 * Singleton that loads the native model description for the app's package and logs an error when
 * no text comes back. checkModel keeps the first non-null result and skips the native call after
 * that.
 */
package face.model.manager;

import android.content.Context;
import android.text.TextUtils;

import com.ai.face.faceVerify.verify.FaceProcessBuilder;
import com.ndk.face.FaceAIModelInterface;

import log.Logger;

public class ModelManager {
    private static volatile ModelManager instance;
    private String modelInfo;   // 模型描述，只加载一次

    private ModelManager() {
    }

    public static ModelManager getInstance(Context context, boolean baseImage) {
        if (instance == null) {
            synchronized (ModelManager.class) {
                // Double-checked locking on the volatile field builds a single instance.
                if (instance == null) instance = new ModelManager();
            }
        }
        return instance;
    }

    public void checkModel(Context context, boolean baseImage, FaceProcessBuilder config) {
        if (modelInfo != null) return;
        modelInfo = FaceAIModelInterface.loadAIModel(context.getPackageName());
        if (TextUtils.isEmpty(modelInfo)) Logger.error("ModelManager", "Load AI model failed");
    }
}
