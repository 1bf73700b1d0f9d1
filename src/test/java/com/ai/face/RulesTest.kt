/*
 * Checks the helpers under the SDK on tiny hand-built bitmaps and on drawn faces: face box
 * geometry, eye alignment, cropping, NV21 and RGBA conversion, and FaceJudge's per-action rules.
 * Expected pixels are picked from the colours table by index, so each pixel assertion checks where
 * known colours end up. FaceJudge gets real ML Kit faces through read, and the history list passed
 * through j carries state between calls for actions that need several frames.
 */
package com.ai.face

import android.graphics.Bitmap
import android.graphics.Bitmap.Config.ARGB_8888
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import com.ai.face.base.utils.BitmapUtils
import com.ai.face.base.utils.DataConvertUtils
import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode as Mode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import crop.BitmapCropper
import detection.DetectedFace
import detection.FaceAligner
import detection.FaceDetector
import judge.FaceJudge
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.abs
import com.google.mlkit.vision.face.Face as MlFace

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ml = FaceDetection.getClient(FaceDetectorOptions.Builder().build())
    /**
     * read only works if the success listener has run by the time process returns; otherwise r
     * stays null and r!! throws.
     */
    private fun read(f: Face): MlFace { var r: MlFace? = null; ml.process(InputImage.fromBitmap(frame(f), 0)).addOnSuccessListener { r = it[0] }; return r!! }
    /**
     * Colours are laid out four per row, so eight colours make a 4x2 bitmap: indices 0-3 on row 0
     * and 4-7 on row 1.
     */
    private fun pic(vararg c: Int) = Bitmap.createBitmap(c, 4, c.size / 4, ARGB_8888)
    private fun px(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
    private val colours = intArrayOf(Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.CYAN, Color.rgb(200, 100, 50), Color.GRAY, Color.BLACK)
    /**
     * Each call gets a fresh history unless a list is passed. Single-frame actions can therefore
     * omit it, while blink, shake and nod share l across calls.
     */
    private fun j(a: Int, f: MlFace, l: MutableList<MlFace> = mutableListOf(), m: Mode = Mode.FAST) = FaceJudge.judge(a, f, l, m)
    /**
     * Up to 4 per channel is accepted because nv21 truncates each value to an integer on the way
     * into YUV.
     */
    private fun near(a: Int, b: Int) = listOf(Color::red, Color::green, Color::blue).all { abs(it(a) - it(b)) <= 4 }

    /** Square calibration, clamping, mirroring, validity, inside check. */
    @Test fun detectedFaceBox() {
        val d = DetectedFace(Rect(10, 20, 50, 100), 0.9f, FloatArray(10))
        // calibrate makes the 40x80 box an 80x80 square about the same centre x = 30, so left =
        // -10 and right = 70. The negative left is why it is not inside a 100x100 image.
        d.calibrate(); assertEquals(Rect(-10, 20, 70, 100), d.bounds); assertFalse(d.isInsideBounds(100, 100))
        // Clamping to 60x90 moves left from -10 to 0, right from 70 to 60 and bottom from 100 to
        // 90.
        d.setImageSize(60, 90); assertEquals(Rect(0, 20, 60, 90), d.bounds); assertTrue(d.isInsideBounds(60, 90))
        // Mirroring in width 100 maps x to 100 - x, so the box 0..60 becomes 40..100.
        assertEquals(Rect(40, 20, 100, 90), d.mirroredRect(true, 100))
        // Without mirroring, an equal Rect comes back that is a different object from bounds.
        val copy = d.mirroredRect(false, 100); assertEquals(d.bounds, copy); assertNotSame(d.bounds, copy)
        // left equal to right gives a zero-width box, which must be invalid.
        assertTrue(d.isValid()); assertFalse(DetectedFace(Rect(5, 5, 5, 9), 1f, FloatArray(10)).isValid())
    }

    /** A picture turned 12 degrees comes out with level eyes, same size. */
    @Test fun alignerLevelsEyes() {
        val det = FaceDetector(app.assets)
        val tilted = Bitmap.createBitmap(640, 480, ARGB_8888)
        // Rotating the canvas 12 degrees about the frame centre tilts the whole face. Landmark
        // values 1 and 3, taken as the two eye heights, then differ by more than 10.
        Canvas(tilted).apply { drawColor(Color.rgb(60, 90, 160)); rotate(12f, 320f, 240f); drawBitmap(frame(Face()), 0f, 0f, null) }
        val lm = det.detect(tilted, 100).single().landmarks
        assertTrue(abs(lm[1] - lm[3]) > 10)
        val out = FaceAligner.align(tilted, lm)
        assertEquals(640, out.width); assertEquals(480, out.height)
        val a = det.detect(out, 100).single()
        // After alignment the eye heights differ by at most 2, and the next line checks that the
        // face width stays 220 within 4.
        assertTrue(abs(a.landmarks[1] - a.landmarks[3]) <= 2)
        assertEquals(220f, a.bounds.width().toFloat(), 4f)
    }

    @Test fun cropperClipsRect() {
        val b = pic(*colours)
        // Rect(-1,1,3,5) clipped to 4x2 leaves columns 0-2 of row 1, which are indices 4-6. The
        // second rect keeps columns 1-3 of row 0, indices 1-3.
        assertArrayEquals(colours.copyOfRange(4, 7), px(BitmapCropper.crop(b, Rect(-1, 1, 3, 5))))
        assertArrayEquals(colours.copyOfRange(1, 4), px(BitmapCropper.crop(b, Rect(1, -1, 9, 1))))
    }

    /** NV21 at 90 degrees: size swapped, top-left corner goes top-right; colours kept. */
    @Test fun nv21TurnsAndConverts() {
        val g = Color.rgb(50, 50, 50); val w = Color.rgb(200, 200, 200)
        // Only the top-left pixel of the 4x2 picture is light. After turning 90 degrees into a 2x4
        // bitmap, that pixel must sit at (1,0), the top-right corner.
        val t = DataConvertUtils.nv21ToBitmap(nv21(pic(w, g, g, g, g, g, g, g)), 4, 2, 90)
        assertEquals(2, t.width); assertEquals(4, t.height); assertTrue(near(t.getPixel(1, 0), w))
        assertTrue(listOf(0 to 0, 0 to 3, 1 to 3).all { (x, y) -> near(t.getPixel(x, y), g) })
        val c = Color.rgb(200, 100, 50)
        // A single colour at rotation 0 must come back at every pixel within near's tolerance.
        assertTrue(px(DataConvertUtils.nv21ToBitmap(nv21(pic(*IntArray(8) { c })), 4, 2, 0)).all { near(it, c) })
    }

    /** RGBA bytes round trip; strided frames: flipped mirrors left-right, copyImageProxy turns a 90-degree frame back. */
    @Test fun rgbaFrames() {
        val b = pic(*colours); val bytes = DataConvertUtils.bitmapToBytes(b, 4, 2)
        // Red is 255,0,0,255, which reads as signed bytes -1,0,0,-1, so the bytes run R, G, B, A.
        assertEquals(listOf<Byte>(-1, 0, 0, -1), bytes.take(4))
        assertArrayEquals(colours, px(BitmapUtils.createBitmapFromBytes(4, 2, bytes)))
        // Each row imageProxy builds carries 16 bytes of padding, so conversion must step by the
        // row stride. With flip true every row is reversed, giving 3,2,1,0 then 7,6,5,4.
        val f = DataConvertUtils.imageProxy2Bitmap(imageProxy(b), 0, true)
        assertArrayEquals(intArrayOf(3, 2, 1, 0, 7, 6, 5, 4).map { colours[it] }.toIntArray(), px(f))
        assertArrayEquals(colours, px(DataConvertUtils.imageProxy2Bitmap(imageProxy(b), 0, false)))
        val out = Bitmap.createBitmap(4, 2, ARGB_8888)
        // sideways makes the picture 2x4, and copying with rotation 90 must restore the original
        // 4x2 pixels exactly.
        DataConvertUtils.copyImageProxy(imageProxy(sideways(b), 90), out)
        assertArrayEquals(colours, px(out))
    }

    /** Mouth and smile from one frame; blink, shake, nod need a change across the (at most 30) kept frames. */
    @Test fun judgeActions() {
        val open = read(Face()); val closed = read(Face(eyesClosed = true))
        assertTrue(j(1, read(Face(mouthOpen = true)))); assertFalse(j(1, open))
        assertTrue(j(2, read(Face(smile = true)), m = Mode.ACCURATE)); assertFalse(j(2, open))
        val l = mutableListOf<MlFace>()
        // Closed frames alone fail, and so does the open frame. Only a closed frame arriving after
        // an open one in the same history passes.
        assertFalse(j(3, closed, l)); assertFalse(j(3, closed, l)); assertFalse(j(3, open, l)); assertTrue(j(3, closed, l))
        val right = read(Face(dx = 0.2f)); val left = read(Face(dx = -0.2f))
        // Shake passes only when a left-turned frame follows a right-turned one in the history;
        // nod likewise needs up then down.
        l.clear(); assertFalse(j(4, right, l)); assertTrue(j(4, left, l))
        val up = read(Face(dy = -0.1f)); val down = read(Face(dy = 0.1f))
        l.clear(); assertFalse(j(5, up, l)); assertTrue(j(5, down, l))
        // In ACCURATE mode, the same up-then-down pair that passed in FAST is rejected.
        l.clear(); j(5, up, l, Mode.ACCURATE); assertFalse(j(5, down, l, Mode.ACCURATE))
        // The history keeps at most 30 faces. After one right frame and 30 open ones the right
        // frame has been dropped, so left fails, the size is 30, and the newest frame is last.
        l.clear(); j(4, right, l); repeat(30) { j(4, open, l) }
        assertFalse(j(4, left, l)); assertEquals(30, l.size); assertSame(left, l.last())
    }
}
