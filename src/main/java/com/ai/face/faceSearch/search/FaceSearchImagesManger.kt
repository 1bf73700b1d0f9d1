/*
 * Keeps a folder of cropped face images together with a database table of face embeddings, where
 * each row is keyed by the image's file name. Adding an image detects a face, aligns it, detects
 * again, crops, saves and embeds it, all on the caller's thread. Only the database write and the
 * success callback run on coroutines. Deleting and clearing remove files right away, but the
 * matching database work runs later on the IO dispatcher, so each method returns before the table
 * matches the disk. getInstance must be used, because it sets the shared DAO before it builds the
 * instance.
 */
package com.ai.face.faceSearch.search

import detection.FaceAligner
import detection.FaceDetector
import dao.SearchEmbeddingDao
import crop.BitmapCropper
import android.app.Application
import android.graphics.Bitmap
import android.util.Log
import com.ai.face.base.utils.BitmapUtils
import com.ai.face.core.db.DatabaseManger
import com.ai.face.core.db.SearchEmbedding
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import log.Logger
import model.FaceEmbedder

class FaceSearchImagesManger private constructor(mContext: Application) {
    interface Callback {
        fun onSuccess(bitmap: Bitmap, faceEmbedding: FloatArray)
        fun onFailed(msg: String)
    }

    private val embeddingExtractor: FaceEmbedder = FaceEmbedder(mContext.assets)
    private val faceDetector: FaceDetector


    /**
     * 删除图片库中的一张图片及其对应的特征（如果存在）
     */
    fun deleteFaceImage(pathName: String): Boolean {
        val targetFile = File(pathName)
        // The record is matched by the bare file name, the same key the insert stores, so two
        // images with the same name in different folders share one row.
        if (targetFile.exists() && targetFile.delete()) {
            // 同时删除数据库中的记录
            val fileName = targetFile.name
         CoroutineScope(Dispatchers.IO).launch{
             embeddingDao?.delete(fileName)
         }
            return true
        }
        return false
    }

    /**
     * 清空图片和特征库内容
     */
    fun clearFaceImages(path: String): Boolean {
        // This launch is not awaited, and the returned boolean reflects only whether the directory
        // existed.
        CoroutineScope(Dispatchers.IO).launch{
            //清空数据库
            embeddingDao?.clearAll()

        }
        //清空本地图片库
        val dir = File(path)
        if (dir.exists()) {

            // This resolves to the member extension below, not the library one, so the directory
            // itself and its subdirectories stay in place.
            dir.deleteRecursively()
            return true
        }
        return false
    }

    /**
     *@deprecated
     */
    fun insertOrUpdateFaceDep(
        bitmap: Bitmap,
        path: String,
        name: String,
        faceEmbedding: FloatArray
    ) {
        Log.e(  "Dep 失效", "方法已经迁移到FaceSearchEmbeddingManger中 insertOrUpdateFace" )

    }


    /**
     * 采用协程，可定制callback
     */
    fun insertOrUpdateFaceImage(
        bitmap: Bitmap,
        pathName: String,
        callBack: Callback?
    ) {
        var originBitmap = bitmap
        //图片放大
        var isSquare = originBitmap.width == originBitmap.height
        // Only images that are both non-square and narrower than 300 pixels are padded: 200x250 is
        // padded, while 400x300 and 250x250 are not.
        if (!isSquare && originBitmap.width < 300) {
            originBitmap = BitmapUtils.padToSquare(originBitmap)
        }
        // The same value is passed to both detection passes.
        val detectSize = 122
        var faces = faceDetector.detect(originBitmap, detectSize)
        if (faces.isEmpty()) {
            callBack?.onFailed("No face Detected or face area too small - $pathName")
            return
        } else if (faces.size > 1) {
            Logger.warn("Add Face", "Detected too much faces $pathName")
            callBack?.onFailed("Detected too much faces - $pathName")
            return
        } else {
            var imageFile = File(pathName)
            var directory = imageFile.absoluteFile.parentFile
            if (!directory.exists()) {
                directory.mkdirs()
            }
            //矫正人脸
            val face = faces[0]
            val alignedBitmap = FaceAligner.align(originBitmap, face.landmarks)
            // Detection runs a second time because the first face's bounds belong to the unaligned
            // bitmap, while the crop needs bounds on the aligned one.
            faces = faceDetector.detect(alignedBitmap, detectSize)
            if (faces.isNotEmpty()) {
                val face = faces[0]
                // Both calls come before bounds is read for the crop.
                face.calibrate()
                face.setImageSize(alignedBitmap.width, alignedBitmap.height)
                originBitmap = BitmapCropper.crop(alignedBitmap, face.bounds)
                // An existing image is removed only now, so a repeated path replaces the entry and a failure keeps it.
                if (imageFile.exists()) imageFile.delete()
                if (!BitmapUtils.saveBitmap(originBitmap, pathName)) {
                    callBack?.onFailed("save error - $pathName")
                    return
                }
                // 提取特征 存Dao Array
                val faceFeatureArray = embeddingExtractor.embed(originBitmap)
                // Failures are reported synchronously on the caller's thread, but success arrives
                // on the main thread only after the insert and a 70 ms pause.
                CoroutineScope(Dispatchers.IO).launch {
                  embeddingDao?.insert(
                        SearchEmbedding(
                            name = imageFile.name,
                            featureArray = faceFeatureArray,
                            timestamp = System.currentTimeMillis()
                        )
                    )
                    delay(70)
                    launch(Dispatchers.Main) {
                        callBack?.onSuccess(originBitmap, faceFeatureArray)
                    }
                }


            } else {
                // At this point an earlier file at the same path has not yet been deleted.
                Logger.warn("Add Face", "矫正人脸失败 $pathName")
                callBack?.onFailed("face align error - $pathName")
            }
        }
    }


    // 递归删除目录下的文件，目录本身保留
    fun File.deleteRecursively() {
        // Recursing removes the files in subdirectories as well, while every directory is kept.
        if (isDirectory) {
            listFiles()!!.forEach { file -> file.deleteRecursively() }
        } else if (exists()) {
            delete()
        }
    }


    companion object {
        /**
         * Set only in getInstance, before instance, so no caller sees an instance without it.
         */
        private var embeddingDao: SearchEmbeddingDao? = null

        @Volatile
        private lateinit var instance: FaceSearchImagesManger

        fun getInstance(application: Application): FaceSearchImagesManger {
            if (!::instance.isInitialized) {
                // The check is repeated inside the lock because another thread may have created
                // the instance while this one was waiting.
                synchronized(FaceSearchImagesManger::class.java) {
                    if (!::instance.isInitialized) {
                        embeddingDao =
                            DatabaseManger.getInstance(application).searchEmbeddingDao()
                        instance = FaceSearchImagesManger(application)
                    }

                }
            }
            return instance
        }
    }

    init {
        // The detector reads its assets from the same Application as the embedder.
        faceDetector = FaceDetector(mContext.assets)
    }
}
