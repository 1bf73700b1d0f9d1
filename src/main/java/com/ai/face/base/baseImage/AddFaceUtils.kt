/*
 * Checks that a photo holds exactly one face, straightens that face by its landmarks, detects it
 * again in the straightened image and crops it, and can write the crop as a JPEG to a path.
 * Callers get one shared instance from getInstance, and it keeps a single FaceDetector built from
 * the application's assets. Failures reach Callback.onFailed on the calling thread before cropFace
 * returns, each with a code. Success arrives later on an IO coroutine.
 */
package com.ai.face.base.baseImage

import detection.FaceAligner
import detection.FaceDetector
import crop.BitmapCropper
import android.app.Application
import android.graphics.Bitmap
import android.util.Log
import com.ai.face.base.utils.BitmapUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Deprecated("new class: FaceAIUtils")
class AddFaceUtils(mContext: Application) {

    private val detector: FaceDetector = FaceDetector(mContext.assets)

    companion object {
        //在对象未被创建时，instance 尚未初始化。当被 @Volatile 修饰的 instance 变量被修改时，新的值将会更新
        // 到主内存中，另外，所有线程在每次使用变量时都会读取主内存中的值。所以，这样的话，所有的线程都可以共享instance 的变量。
        @Volatile
        private lateinit var instance: AddFaceUtils
        // Double-checked locking: the check outside the lock skips synchronization once the
        // instance is set, and the check inside it stops two racing threads from each building a
        // detector. The Application from the first call is kept, and later arguments are ignored.
        fun getInstance(application: Application): AddFaceUtils {
            if (!::instance.isInitialized) {
                synchronized(AddFaceUtils::class.java) {
                    if (!::instance.isInitialized) {
                        instance = AddFaceUtils(application)

                    }
                }
            }
            return instance
        }
    }

    fun checkFaceQuality(bitmap: Bitmap?, callBack: Callback?) {
        // An empty path skips both the delete and the save in cropFace, so this only checks the
        // face and hands back the crop.
        cropFace(bitmap, "", callBack)
    }

    fun cropFace(bitmap: Bitmap?, filePathName: String, callBack: Callback?) {

        // Error codes: -6 for a null bitmap, -9 for no face, -11 for more than one face, and -1
        // when alignment or saving fails.
        if (bitmap == null) {
            callBack?.onFailed("bitmap == null", -6)
            return
        }
        val boxes = detector.detect(bitmap, 180)

        if (boxes.isEmpty()) {
            Log.e(
                "Add Face",
                "人脸区域像素过小或者没有检测到人脸 "
            )
            callBack?.onFailed(
                "No face Detected or face area too small ",
                -9
            )
            return
        }
        if (boxes.size > 1) {
            Log.e("Add Face", "检测到多个人脸 ")
            callBack?.onFailed(
                "Detected too much faces ",
                -11
            )
            return
        }
        val face = boxes[0]
        val alignedBitmap = FaceAligner.align(bitmap, face.landmarks)
        //裁剪后图像检测
        val newBoxes = detector.detect(alignedBitmap, 180)
        // Only an empty second detection is rejected; if it finds several boxes, the first one is
        // used.
        if (newBoxes.isEmpty()) {
            Log.e(
                "Add Face",
                "矫正人脸失败 "
            )
            callBack?.onFailed("face align error ", -1)
            return
        }
        val faceBox = newBoxes[0]
        faceBox.calibrate()
        // imgWidth 和 imgHeight 是原图尺寸
        faceBox.setImageSize(alignedBitmap.width, alignedBitmap.height)
        // bounds is read after calibrate and setImageSize, so the crop rectangle reflects both
        // calls made against the aligned bitmap's size.
        val r = faceBox.bounds
        val faceBitmap = BitmapCropper.crop(alignedBitmap, r)
        val file = File(filePathName)
        // The old file is removed only once the new face is cropped, so a failure keeps it.
        if (filePathName.isNotEmpty() && file.exists()) {
            file.delete()
        }
        if (filePathName.isNotEmpty() && !BitmapUtils.saveBitmap(faceBitmap!!, filePathName)) {
            callBack?.onFailed("save error ", -1)
            return
        }
        // onSuccess runs on an IO worker, not the caller's thread, so UI work inside it must
        // switch threads. The scope is not kept, so this launch cannot be cancelled from here.
        CoroutineScope(Dispatchers.IO)
            .launch {
                callBack?.onSuccess(faceBitmap)
            }
    }

    interface Callback {
        fun onSuccess(bitmap: Bitmap)

        fun onFailed(msg: String, errorCode: Int)
    }
}
