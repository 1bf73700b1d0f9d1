/*
 * Robolectric tests for enrolment from camera-like frames through BaseImageDispose, for saving
 * base images and their embeddings, for one-shot face extraction through FaceAIUtils and
 * AddFaceUtils, and for BitmapUtils helpers. Inputs are synthetic frames built by frame() from
 * Face descriptions, and a FaceEmbedder on the app assets scores embedding similarity. Tip codes
 * are compared as raw numbers. Thread.sleep spaces frames where results depend on elapsed time,
 * and waitFor polls for callbacks that arrive after the call returns.
 */
package com.ai.face

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.ai.face.base.baseImage.AddFaceUtils
import com.ai.face.base.baseImage.BaseImageCallBack
import com.ai.face.base.baseImage.BaseImageDispose
import com.ai.face.base.baseImage.BaseImageDispose.PERFORMANCE_MODE_ACCURATE
import com.ai.face.base.baseImage.BaseImageDispose.PERFORMANCE_MODE_EASY
import com.ai.face.base.baseImage.FaceAIUtils
import com.ai.face.base.utils.BitmapUtils
import java.io.File
import model.FaceEmbedder
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BaseFaceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val emb = FaceEmbedder(app.assets)
    /**
     * A 220x220 cut at (210,130) from a frame with one default face; later tests use it as the
     * reference face crop.
     */
    private val crop = Bitmap.createBitmap(frame(Face()), 210, 130, 220, 220)
    /**
     * Two faces side by side, centred at x 160 and 480, for the multiple-face cases.
     */
    private val two = frame(Face(cx = 160, size = 200), Face(BOB, cx = 480, size = 200))

    private class Tips : BaseImageCallBack() {
        // Records every tip code in order, plus the last arguments passed to each onCompleted
        // overload.
        val tips = mutableListOf<Int>(); var two: Pair<Bitmap, Float>? = null; var three: Triple<Bitmap, Float, Float>? = null
        override fun onProcessTips(t: Int) { tips += t }
        override fun onCompleted(b: Bitmap, s: Float) { two = b to s }
        override fun onCompleted(b: Bitmap, s: Float, br: Float) { three = Triple(b, s, br) }
    }

    /**
     * Clearing first makes the result hold only the codes from this one dispose, and toList copies
     * them so later calls leave the result unchanged.
     */
    private fun BaseImageDispose.tipsOf(b: Bitmap, cb: Tips): List<Int> { cb.tips.clear(); dispose(b); return cb.tips.toList() }

    /** Size tips, liveness, closed eyes, stable pose -> onCompleted with a square crop; retry() runs again.
     *  A null context fails at once; a frame that finds no pose detector does not stop later frames. */
    @Test fun baseImageFromFrames() {
        val cb = Tips(); val d = BaseImageDispose(app, PERFORMANCE_MODE_EASY, cb)
        assertThrows(IllegalStateException::class.java) { BaseImageDispose(null, PERFORMANCE_MODE_EASY, cb) }
        assertEquals(listOf(-7), d.tipsOf(frame(), cb))
        assertEquals(listOf(-11), d.tipsOf(two, cb))
        assertEquals(listOf(-9), d.tipsOf(frame(Face(size = 120)), cb))
        Thread.sleep(550)
        assertEquals(listOf(-8), d.tipsOf(frame(Face(size = 330)), cb))
        val closed = frame(Face(eyesClosed = true, textured = true))
        // Filtering out -10 and expecting null means the first closed-eye frame may emit -10 codes
        // or nothing, but no other code.
        assertEquals(null, d.tipsOf(closed, cb).lastOrNull { it != -10 })
        assertEquals(36, d.tipsOf(closed, cb).last())
        Thread.sleep(650)
        val open = frame(Face(textured = true))
        assertEquals(listOf(-10, 30), d.tipsOf(open, cb))
        assertNull(cb.three)
        // Only after this longer wait does the same open-eyed frame complete and fill both
        // callbacks.
        Thread.sleep(1100)
        assertEquals(30, d.tipsOf(open, cb).last())
        val (face, score, light) = cb.three!!
        assertEquals(face.width, face.height); assertTrue(face.width in 200..240)
        // The third callback value is compared with the brightness of the whole input frame.
        assertTrue(score > 0.8f); assertEquals(BitmapUtils.calculateBrightness(open), light, 0.01f)
        assertSame(face, cb.two!!.first); assertEquals(score, cb.two!!.second, 0f)
        // Once a round has completed, frames produce no tips until retry starts a new one.
        assertEquals(emptyList<Int>(), d.tipsOf(frame(), cb))
        d.retry()
        assertEquals(listOf(-7), d.tipsOf(frame(), cb))
        // Releasing the pool directly must still let two further disposes run without an
        // exception, and a frame with no face still gets -7.
        d.detectorPool.release(); d.dispose(open); d.dispose(open)
        assertEquals(listOf(-7), d.tipsOf(frame(), cb))
        d.release()
    }

    /** A yaw of 9 passes EASY (+-15) but not ACCURATE (+-7). */
    @Test fun accurateModeRejectsYawThatEasyAccepts() {
        val turned = frame(Face(dx = 0.1f, textured = true))
        for ((mode, tip) in listOf(PERFORMANCE_MODE_EASY to 30, PERFORMANCE_MODE_ACCURATE to 31)) {
            val cb = Tips(); val d = BaseImageDispose(app, mode, cb)
            // The checked call is the second dispose of the same frame, and only its last tip is
            // compared.
            d.dispose(turned)
            assertEquals(tip, d.tipsOf(turned, cb).last())
        }
    }

    /** saveBaseImage writes a 222x222 JPEG and returns the embedding; saveBaseBitmap writes; getBaseImageEmbedding matches. */
    @Test fun saveBaseImage() {
        val d = BaseImageDispose(app, PERFORMANCE_MODE_EASY, Tips())
        val dir = File(app.filesDir, "base").path
        val e = d.saveBaseImage(crop, dir, "a.jpg")
        val img = BitmapFactory.decodeFile("$dir/a.jpg")
        // The saved image is 222x222 even though the input crop is 220x220.
        assertEquals(222, img.width); assertEquals(222, img.height)
        assertEquals(256, e.size)
        assertTrue(emb.similarity(e, d.getBaseImageEmbedding(crop)) > 0.99f)
        // Calling again with the same name must return an embedding with similarity above 0.999 to
        // the first.
        assertTrue(emb.similarity(e, d.saveBaseImageGetEmbedding(crop, dir, "a.jpg")) > 0.999f)
        d.saveBaseBitmap(crop, dir, "b.jpg")
        assertEquals(222, BitmapFactory.decodeFile("$dir/b.jpg").width)
    }

    /** disposeBaseFaceImage -> onSuccess(face, embedding) on IO; -9 with no face; -11 and no face for two; -6 for null. */
    @Test fun baseFaceFromPicture() {
        var ok: Pair<Bitmap, FloatArray>? = null; var code = 0
        val cb = object : FaceAIUtils.Callback {
            override fun onSuccess(bitmap: Bitmap, faceEmbedding: FloatArray) { ok = bitmap to faceEmbedding }
            override fun onFailed(msg: String, errorCode: Int) { code = errorCode }
        }
        val u = FaceAIUtils.getInstance(app)
        u.disposeBaseFaceImage(app, frame(Face()), cb)
        // Success arrives asynchronously, so the test polls until the callback sets ok.
        waitFor { ok != null }
        val (face, e) = ok!!
        assertEquals(face.width, face.height); assertTrue(face.width in 200..240)
        assertTrue(emb.similarity(e, emb.embed(crop)) > 0.99f)
        assertEquals(0, code)
        // Failures are asserted right after the call with no wait, so they must be reported before
        // disposeBaseFaceImage returns.
        u.disposeBaseFaceImage(app, frame(), cb); assertEquals(-9, code)
        ok = null; u.disposeBaseFaceImage(app, two, cb); assertEquals(-11, code)
        // The short wait checks that no success follows the two-face failure.
        waitFor(300) { ok != null }; assertNull(ok)
        u.disposeBaseFaceImage(app, null, cb); assertEquals(-6, code)
    }

    /** cropFace writes the crop and calls onSuccess; checkFaceQuality calls onSuccess and saves nothing; two faces: -11 only. */
    @Test fun cropFaceAndQuality() {
        var got: Bitmap? = null; var code = 0
        val cb = object : AddFaceUtils.Callback {
            override fun onSuccess(bitmap: Bitmap) { got = bitmap }
            override fun onFailed(msg: String, errorCode: Int) { code = errorCode }
        }
        val u = AddFaceUtils.getInstance(app); val pic = frame(Face(size = 240))
        // Deleting the file first makes the later existence checks depend only on this test's
        // calls.
        val f = File(app.filesDir, "crop.jpg").apply { delete() }
        u.cropFace(pic, f.path, cb)
        waitFor { got != null }
        val saved = BitmapFactory.decodeFile(f.path)
        assertEquals(got!!.width, saved.width); assertEquals(saved.width, saved.height); assertTrue(saved.width in 220..260)
        f.delete(); got = null
        u.checkFaceQuality(pic, cb)
        waitFor { got != null }
        // The crop file was deleted before this check, so its absence shows that checkFaceQuality
        // wrote nothing.
        assertNotNull(got); assertFalse(f.exists()); assertEquals(0, code)
        got = null; u.cropFace(two, f.path, cb); assertEquals(-11, code)
        waitFor(300) { got != null }; assertNull(got); assertFalse(f.exists())
    }

    /** Brightness (whole, region, bad region), byte channel order, padToSquare, saveBitmap. */
    @Test fun bitmapHelpers() {
        // The left half is white and the right half black, so the whole-image mean is 127.5 and
        // each half is uniform.
        val half = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.BLACK); for (y in 0 until 50) for (x in 0 until 50) setPixel(x, y, Color.WHITE)
        }
        assertEquals(127.5f, BitmapUtils.calculateBrightness(half), 0.01f)
        assertEquals(255f, BitmapUtils.calculateBrightness(half, 0, 0, 50, 50), 0.01f)
        assertEquals(0f, BitmapUtils.calculateBrightness(half, 50, 0, 50, 50), 0.01f)
        // A 50-wide region starting at x 80 runs past the 100-pixel width and must give exactly 0.
        assertEquals(0f, BitmapUtils.calculateBrightness(half, 80, 0, 50, 50), 0f)
        // Bytes are read as R, G, B, A per pixel; -1 is alpha 255, and 200.toByte() reads back as
        // 200.
        val b = BitmapUtils.createBitmapFromBytes(2, 1, byteArrayOf(10, 20, 30, -1, 200.toByte(), 0, 100, -1))
        assertEquals(Color.rgb(10, 20, 30), b.getPixel(0, 0)); assertEquals(Color.rgb(200, 0, 100), b.getPixel(1, 0))
        val red = Bitmap.createBitmap(150, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val sq = BitmapUtils.padToSquare(red)
        // A side of 170 exceeds the longer side of 150, so the padding adds white beyond the
        // short-side fill; (5,5) is white and the centre (85,85) stays red.
        assertEquals(170, sq.width); assertEquals(170, sq.height)
        assertEquals(Color.WHITE, sq.getPixel(5, 5)); assertEquals(Color.RED, sq.getPixel(85, 85))
        val f = File(app.filesDir, "s.jpg")
        BitmapUtils.saveBitmap(red, f.path)
        // Saving keeps the original 150-pixel width.
        assertEquals(150, BitmapFactory.decodeFile(f.path).width)
    }
}
