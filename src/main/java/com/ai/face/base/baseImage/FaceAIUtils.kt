/*
 * Turns a photo into a face crop plus an embedding. The photo must hold exactly one face, which is
 * straightened by its landmarks, detected again and cropped, and the crop is passed to
 * FaceEmbedder to get a float vector. Unlike the deprecated AddFaceUtils flow, nothing is written
 * to disk, and small non-square images are padded to a square first. One shared FaceDetector lives
 * in the getInstance singleton. Failures are reported on the calling thread, and success is
 * reported on an IO coroutine.
 */
package com.ai.face.base.baseImage

import detection.FaceAligner
import detection.FaceDetector
import crop.BitmapCropper
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.ai.face.base.utils.BitmapUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.FaceEmbedder

class FaceAIUtils(mContext: Application) {

    private val detector: FaceDetector = FaceDetector(mContext.assets)

    interface Callback {
        fun onSuccess(bitmap: Bitmap, faceEmbedding: FloatArray)

        fun onFailed(msg: String, errorCode: Int)
    }

    companion object {
        //在对象未被创建时，instance 尚未初始化。当被 @Volatile 修饰的 instance 变量被修改时，新的值将会更新
        // 到主内存中，另外，所有线程在每次使用变量时都会读取主内存中的值。所以，这样的话，所有的线程都可以共享instance 的变量。
        @Volatile
        private lateinit var instance: FaceAIUtils
        /**
         * Same double-checked singleton: the first Application passed wins, and later arguments
         * are ignored.
         */
        fun getInstance(application: Application): FaceAIUtils {
            if (!::instance.isInitialized) {
                synchronized(FaceAIUtils::class.java) {
                    if (!::instance.isInitialized) {
                        instance = FaceAIUtils(application)

                    }
                }
            }
            return instance
        }
    }

    fun disposeBaseFaceImage(mContext: Context, tmpBitmap: Bitmap?, callBack: Callback?) {
        if (tmpBitmap == null) {
            callBack?.onFailed("bitmap == null", -6)
            return
        }
        // Only non-square images narrower than 200 px are padded. A 150x180 photo becomes a
        // 200x200 white-bordered square (180 plus 10 px on each side), while a 300x400 photo, or
        // any square one, goes through unchanged.
        val b = if (tmpBitmap.width != tmpBitmap.height) {
            if (tmpBitmap.width < 200) {
                BitmapUtils.padToSquare(tmpBitmap)
            } else {
                tmpBitmap
            }
        } else {
            tmpBitmap
        }
        // Both this detection and the one after alignment pass 112, whereas AddFaceUtils passes
        // 180.
        val boxes = detector.detect(b, 112)

        if (boxes.isEmpty()) {
            Log.e(
                "Add Face",
                "No face or face area too small"
            )
            callBack?.onFailed(
                "No face or face area too small!",
                -9
            )
            return
        }
        if (boxes.size > 1) {
            Log.e("Add Face", "Detected too much faces  ")
            callBack?.onFailed(
                "Detected too much faces ",
                -11
            )
            return
        }
        val face = boxes[0]
        val alignedBitmap = FaceAligner.align(b, face.landmarks)
        //裁剪后图像检测
        val newBoxes = detector.detect(alignedBitmap, 112)
        // Only an empty result fails here; if several boxes come back, the first one is taken.
        if (newBoxes.isEmpty()) {
            Log.e(
                "Add Face",
                "face align error "
            )
            callBack?.onFailed("face align error ", -1)
            return
        }
        val faceBox = newBoxes[0]
        faceBox.calibrate()
        // imgWidth 和 imgHeight 是原图尺寸
        faceBox.setImageSize(alignedBitmap.width, alignedBitmap.height)
        val r = faceBox.bounds
        val faceBitmap = BitmapCropper.crop(alignedBitmap, r)
        // A new FaceEmbedder is built from the passed Context's assets on every call, unlike the
        // detector, which is kept.
        val embedder = FaceEmbedder(mContext.assets)
        val faceEmbedding = embedder.embed(faceBitmap)
        // The callback fires on an IO worker from a scope that is not kept, so it cannot be
        // cancelled and must switch threads for UI work.
        CoroutineScope(Dispatchers.IO)
            .launch {
                callBack?.onSuccess(faceBitmap, faceEmbedding)
            }
    }
}
