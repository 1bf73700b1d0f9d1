/*
 * Stateless bitmap helpers live in the BitmapOps companion: average brightness over a region,
 * building an ARGB bitmap from raw RGBA bytes, padding to a white-bordered square, and saving as
 * JPEG. createBitmapFromBytes relies on bytesToArgb, which converts pixels in parallel chunks and
 * blocks until they all finish. The enclosing sealed class declares nothing outside the companion.
 */
package com.ai.face.base.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.Log
import androidx.core.graphics.createBitmap
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

sealed class BitmapUtils {
    companion object BitmapOps {
        fun calculateBrightness(bitmap: Bitmap): Float {
            // Delegates to the overload that takes a region
            return calculateBrightness(bitmap, 0, 0, bitmap.width, bitmap.height)
        }

        /**
         * 计算 Bitmap 某个区域的平均亮度 (0.0 代表最暗, 255.0 代表最亮)
         *
         * @param bitmap 目标 Bitmap
         * @return 区域的平均亮度
         */
        fun calculateBrightness(
            bitmap: Bitmap,
            startX: Int,
            startY: Int,
            width: Int,
            height: Int
        ): Float {
            // Non-positive sizes return 0 without reading pixels. The same 0 comes back when
            // getPixels rejects a region outside the bitmap, so a result of 0 cannot tell a black
            // region from a bad one.
            if (width <= 0 || height <= 0) {
                return 0.0f // Cannot calculate brightness for empty or invalid area
            }

            var totalBrightness = 0L
            val numPixels = width * height
            if (numPixels == 0) return 0.0f // Avoid division by zero if width or height is 0

            val pixels = IntArray(numPixels)
            try {
                // getPixels throws if the region lies outside the bitmap
                bitmap.getPixels(pixels, 0, width, startX, startY, width, height)
            } catch (e: IllegalArgumentException) {
                Log.e("FaceAIBitmapUtils", "Error getting pixels. Invalid region? startX=$startX, startY=$startY, width=$width, height=$height, bitmapWidth=${bitmap.width}, bitmapHeight=${bitmap.height}", e)
                return 0.0f // Return default on error
            } catch (e: Exception) {
                Log.e("FaceAIBitmapUtils", "Unexpected error getting pixels: ${e.message}", e)
                return 0.0f // Return default on other errors
            }


            for (pixel in pixels) {
                val r = Color.red(pixel)
                val g = Color.green(pixel)
                val b = Color.blue(pixel)
                // 使用感知加权公式计算灰度
                val brightness = (r * 299 + g * 587 + b * 114)
                totalBrightness += brightness
            }

            // 计算加权平均值，最大值应该是 255 * 1000
            val averageBrightness = totalBrightness / numPixels.toDouble()
            // 归一化到 0.0 - 255.0 范围
            // 四舍五入到两位小数
            return (kotlin.math.round((averageBrightness / 1000.0) * 100.0) / 100.0).toFloat()
        }

        fun createBitmapFromBytes(width: Int, height: Int, bytes: ByteArray): Bitmap {
            val bitmap = createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // Each pixel takes four bytes. setPixels needs at least width*height entries, so bytes
            // must be at least 4*width*height long.
            val pixels = IntArray(bytes.size / 4)
            BitmapOps.bytesToArgb(bytes, pixels)
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
            return bitmap
        }

        fun padToSquare(bitmap: Bitmap): Bitmap {
            val paddingPx = 10
            val size =
                if (bitmap.width > bitmap.height) bitmap.width + 2 * paddingPx else bitmap.height + 2 * paddingPx
            // The side is the longer edge plus 10 px on each side: a 150x100 image gives a 170x170
            // canvas with the image drawn at (10, 35).
            val paddedBitmap = createBitmap(size, size)
            val canvas = Canvas(paddedBitmap)
            val paint = Paint().apply {
                isAntiAlias = true
            }
            canvas.drawARGB(0, 0, 0, 0)
            paint.color = Color.WHITE
            canvas.drawBitmap(
                bitmap,
                ((size - bitmap.width) / 2).toFloat(),
                ((size - bitmap.height) / 2).toFloat(),
                paint
            )
            // With an opaque white paint, DST_ATOP keeps the existing pixels and fills the
            // transparent ones with white. The padding turns white, partly transparent image
            // pixels are blended onto white, and the result is fully opaque.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_ATOP)
            canvas.drawRect(0f, 0f, size.toFloat(), size.toFloat(), paint)

            return paddedBitmap
        }

        /** Returns false when the image could not be written. */
        fun saveBitmap(mBitmap: Bitmap, filePathName: String): Boolean {
            try {
                val file = File(filePathName)
                if (!file.exists()) {
                    file.delete()
                }
                // The image is saved as JPEG at quality 100, which stores no alpha channel. Any
                // exception, such as a bad path, is logged and turned into false.
                FileOutputStream(file).use { fos ->
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                    fos.flush()
                }
                return true
            } catch (e: Exception) {
                Log.e("Save Base Image", "保存图片错误，Save Error： $e")
                return false
            }
        }

        fun bytesToArgb(bytes: ByteArray, pixels: IntArray) {
            val chunkSize = 1024
            // These are the chunk start indices: 2500 pixels give 0, 1024 and 2048, and the last
            // chunk covers 2048 to 2499.
            val chunks = pixels.indices.step(chunkSize).toList()

            // runBlocking holds the caller until every chunk has been awaited. The chunks write
            // disjoint ranges of pixels, so they need no locking.
            runBlocking(Dispatchers.Default) {
                chunks.map { startIndex ->
                    async {
                        val endIndex = minOf(startIndex + chunkSize, pixels.size)
                        var byteIndex = startIndex * 4
                        for (i in startIndex until endIndex) {
                            // The input bytes are ordered R, G, B, A for each pixel and are
                            // repacked into Android's ARGB int: byte 3 goes to the top 8 bits,
                            // then bytes 0, 1 and 2. The "and 0xFF" drops the sign extension of
                            // Kotlin's signed Byte.
                            pixels[i] = ((bytes[byteIndex + 3].toInt() and 0xFF) shl 24) or
                                    ((bytes[byteIndex].toInt() and 0xFF) shl 16) or
                                    ((bytes[byteIndex + 1].toInt() and 0xFF) shl 8) or
                                    (bytes[byteIndex + 2].toInt() and 0xFF)
                            byteIndex += 4
                        }
                    }
                }.forEach { it.await() }
            }
        }
    }
}
