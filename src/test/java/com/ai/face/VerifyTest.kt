/*
 * Exercises 1:1 verification through FaceVerifyUtils on drawn frames, with one shared
 * ProcessCallBack. It records tips, countdown calls, liveness and the last match as (matched,
 * similarity, liveness). The reference embedding alice is computed directly by FaceEmbedder from
 * the face square cut out of the default frame. verify() builds a new FaceVerifyUtils whose
 * builder carries that embedding, the liveness type and any extra settings. Bitmap tests assert
 * straight after each call; comparison windows use Thread.sleep, while countdowns are advanced
 * with the shadow main looper's idleFor.
 */
package com.ai.face

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.ai.face.base.baseImage.FaceAIUtils
import com.ai.face.faceVerify.verify.FaceProcessBuilder
import com.ai.face.faceVerify.verify.FaceVerifyUtils
import com.ai.face.faceVerify.verify.ProcessCallBack
import com.ai.face.faceVerify.verify.liveness.FaceLivenessType
import com.ai.face.faceVerify.verify.liveness.FaceLivenessType.NONE
import java.time.Duration
import model.FaceEmbedder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class VerifyTest {
    private val app = RuntimeEnvironment.getApplication()
    private val tips = mutableListOf<Int>()
    private var match: Triple<Boolean, Float, Float>? = null
    private var live: Float? = null
    private var countDowns = 0
    private val cb = object : ProcessCallBack() {
        override fun onProcessTips(code: Int) { tips += code }
        override fun onTimeCountDown(percent: Float) { countDowns++ }
        override fun onLivenessDetected(score: Float, bitmap: Bitmap?) { live = score }
        override fun onVerifyMatched(matched: Boolean, similarity: Float, liveness: Float, bitmap: Bitmap?) {
            match = Triple(matched, similarity, liveness)
        }
    }
    /**
     * The default face is 220 square at (320,240), so its left is 320 - 110 = 210 and its top 240
     * - 110 = 130: the crop is exactly the skin square.
     */
    private val alice = FaceEmbedder(app.assets).embed(Bitmap.createBitmap(frame(Face()), 210, 130, 220, 220))

    /**
     * set runs after the defaults, so it can replace the embedding, as the oval test does.
     */
    private fun builder(type: FaceLivenessType, set: FaceProcessBuilder.Builder.() -> Unit = {}) =
        FaceProcessBuilder.Builder(app).setLivenessType(type).setFaceEmbedding(alice).setProcessCallBack(cb).apply(set).create()

    private fun verify(type: FaceLivenessType, set: FaceProcessBuilder.Builder.() -> Unit = {}) =
        FaceVerifyUtils().apply { setDetectorParams(builder(type, set)) }

    @Test fun bitmapOfSamePersonMatchesOnce() {
        val u = verify(NONE)
        u.goVerifyWithBitmap(frame())
        // A frame with no face leaves -3 as the last tip.
        assertEquals(-3, tips.last())
        u.goVerifyWithBitmap(frame(Face(size = 240, cx = 300)))
        // A larger Alice, 20 pixels off centre, matches with similarity above 0.85.
        assertTrue(match!!.first && match!!.second > 0.85f)
        match = null
        u.goVerifyWithBitmap(frame(Face()))
        // Once a match has been reported, another Alice frame reports nothing.
        assertNull(match)
    }

    @Test fun anotherPersonFailsAfterCompareTimeAndRetryComparesAfresh() {
        val u = verify(NONE) { setCompareDurationTime(3000) }
        u.goVerifyWithBitmap(frame(Face(BOB)))
        // Inside the 3000 ms compare window, Bob gives no verdict.
        assertNull(match)
        Thread.sleep(3050)
        u.goVerifyWithBitmap(frame(Face(BOB)))
        // After 3050 ms the window has passed, so the next Bob frame gets matched = false.
        assertEquals(false, match!!.first)
        match = null
        // retryVerify opens a new window: Bob again gives no verdict, and Alice then matches.
        u.retryVerify()
        u.goVerifyWithBitmap(frame(Face(BOB)))
        assertNull(match)
        u.goVerifyWithBitmap(frame(Face()))
        assertEquals(true, match!!.first)
    }

    @Test fun nv21AndImageProxyFramesTurnedBy90Match() {
        val side = sideways(frame(Face()))
        // Width and height are those of the sideways frame, 480x640, turned back by 90.
        verify(NONE).goVerifyWithNV21Bytes(nv21(side), side.width, side.height, 90)
        assertEquals(true, match!!.first)
        match = null
        // Here the rotation 90 travels in the proxy's ImageInfo while the call passes 0, and the
        // match still succeeds.
        verify(NONE).goVerifyWithImageProxy(imageProxy(side, 90), 0)
        assertEquals(true, match!!.first)
    }

    @Test fun irMatchesOnRgbFrameAndWarnsWhenIrFrameHoldsNoFace() {
        val u = verify(FaceLivenessType.IR)
        val rgb = frame(Face(textured = true))
        // The RGB frame holds a textured face while the IR frame is empty.
        u.goVerifyWithIR(rgb, frame())
        Thread.sleep(250)
        u.goVerifyWithIR(rgb, frame())
        // A second empty IR frame 250 ms after the first leaves -31 last.
        assertEquals(-31, tips.last())
        // Each poll sends a new pair with a face in the IR frame, until a match arrives with
        // liveness above 0.88.
        waitFor { u.goVerifyWithIR(rgb, frame(Face())); match != null }
        assertTrue(match!!.first && match!!.third > 0.88f)
    }

    @Test fun silentLivenessScoreOfTexturedFaceIsReported() {
        val u = verify(FaceLivenessType.SILENT)
        // waitFor sends the textured face on every poll until the match arrives.
        waitFor { u.goVerifyWithBitmap(frame(Face(textured = true))); match != null }
        assertTrue(match!!.first && match!!.third > 0.88f)
    }

    @Test fun motionStepPromptsActionThenMatches() {
        val u = verify(FaceLivenessType.MOTION) { setMotionLivenessStepSize(1) }
        // Step size 1 makes the first frame prompt one action, and its tip code picks the frames
        // drawn below.
        u.goVerifyWithBitmap(frame(Face()))
        val moves = when (tips.last()) {
            1 -> listOf(Face(mouthOpen = true))
            2 -> listOf(Face(smile = true))
            3 -> listOf(Face(eyesClosed = true))
            4 -> listOf(Face(dx = 0.2f), Face(dx = -0.2f))
            else -> listOf(Face(dy = -0.1f), Face(dy = 0.1f))
        }
        moves.forEach { u.goVerifyWithBitmap(frame(it)) }
        // After the action frames, tip 20 is last. The 1250 ms sleep comes before the frame that
        // must match.
        assertEquals(20, tips.last())
        Thread.sleep(1250)
        u.goVerifyWithBitmap(frame(Face()))
        assertEquals(true, match!!.first)
    }

    @Test fun livenessOnlyReportsLivenessAndMotionTimesOut() {
        val u = verify(FaceLivenessType.SILENT) { setLivenessOnly(true) }
        waitFor { u.goVerifyWithBitmap(frame(Face(textured = true))); live != null }
        // Liveness-only mode reports a score above 0.88 and never calls onVerifyMatched.
        assertTrue(live!! > 0.88f)
        assertNull(match)
        verify(FaceLivenessType.MOTION) { setMotionLivenessTimeOut(3) }
        // Idling 4 s on the main looper runs the 3 s motion countdown, which calls onTimeCountDown
        // and ends on -2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(countDowns > 0)
        assertEquals(-2, tips.last())
    }

    /** Step size 3 is corrected to 0 before the process is built, so MOTION verifies at once; retry restarts the countdown. */
    @Test fun motionUsesCorrectedStepSizeAndRetryCancelsOldCountdown() {
        // A step size of 3 is corrected to 0, so the first frame matches with no action.
        verify(FaceLivenessType.MOTION) { setMotionLivenessStepSize(3) }.goVerifyWithBitmap(frame(Face()))
        assertEquals(true, match!!.first)
        val u = verify(FaceLivenessType.MOTION) { setMotionLivenessTimeOut(5) }
        val looper = shadowOf(Looper.getMainLooper())
        // Retry comes 3 s into a 5 s countdown. -2 is absent 4900 ms after retry and appears
        // exactly once by 5200 ms, so the old countdown, due 2 s after retry, was cancelled.
        looper.idleFor(Duration.ofSeconds(3))
        tips.clear()
        u.retryVerify()
        looper.idleFor(Duration.ofMillis(4900))
        assertFalse(-2 in tips)
        looper.idleFor(Duration.ofMillis(300))
        assertEquals(listOf(-2), tips)
    }

    /** An oval face enrolled from a picture verifies its person, not another, on any background. */
    @Test fun ovalFaceFromPictureVerifies() {
        // wide 0.78 makes the face 240 * 0.78 = 187 pixels wide and 240 tall.
        val oval = Face(size = 240, wide = 0.78f)
        var e: FloatArray? = null
        FaceAIUtils.getInstance(app).disposeBaseFaceImage(app, frame(oval), object : FaceAIUtils.Callback {
            override fun onSuccess(bitmap: Bitmap, faceEmbedding: FloatArray) { e = faceEmbedding }
            override fun onFailed(msg: String, errorCode: Int) = fail(msg)
        })
        waitFor { e != null }
        // The embedding enrolled from the picture verifies a 220-pixel oval 20 pixels off centre.
        verify(NONE) { setFaceEmbedding(e) }.goVerifyWithBitmap(frame(oval.copy(cx = 300, size = 220)))
        assertTrue(match!!.first && match!!.second > 0.85f)
        val u = FaceVerifyUtils()
        // Bob's oval scores below 0.85, while the same oval on green and yellow backgrounds scores
        // above 0.95.
        assertTrue(u.evaluateFaceSimi(app, frame(oval), frame(oval.copy(person = BOB))) < 0.85f)
        val green = frame(oval, bg = Color.rgb(60, 160, 60)); val yellow = frame(oval, bg = Color.rgb(220, 220, 60))
        assertTrue(u.evaluateFaceSimi(app, green, yellow) > 0.95f)
    }

    @Test fun pauseDestroyNoFaceStopAndParameterCorrections() {
        val b = builder(NONE) { setMotionLivenessStepSize(3).setCompareDurationTime(8000) }
        val u = FaceVerifyUtils().apply { setDetectorParams(b) }
        // Building the process corrects step size 3 to 0 and compare time 8000 to 5000 in the
        // builder.
        assertEquals(0, b.motionLivenessStepSize)
        assertEquals(5000, b.compareDurationTime)
        u.pauseProcess()
        // Pausing reports -12.
        assertEquals(-12, tips.last())
        u.destroyProcess()
        tips.clear()
        u.goVerifyWithBitmap(frame(Face()))
        // After destroyProcess, a face frame gives neither tips nor a match.
        assertTrue(tips.isEmpty() && match == null)
        val s = verify(NONE) { setStopVerifyNoFaceRealTime(true) }
        s.goVerifyWithBitmap(frame())
        s.goVerifyWithBitmap(frame())
        // With stop-on-no-face enabled, two faceless frames give -3 then -7, and a face frame
        // afterwards gives no match.
        assertEquals(listOf(-3, -7), tips)
        s.goVerifyWithBitmap(frame(Face()))
        assertNull(match)
    }

    @Test fun evaluateFaceSimiComparesTwoPictures() {
        val u = FaceVerifyUtils()
        // The same person at another size and frame shape scores above 0.95; Bob scores below
        // 0.85.
        assertTrue(u.evaluateFaceSimi(app, frame(Face()), frame(Face(size = 260), w = 480, h = 480)) > 0.95f)
        assertTrue(u.evaluateFaceSimi(app, frame(Face()), frame(Face(BOB))) < 0.85f)
        // A picture with no face gives exactly 0.
        assertEquals(0f, u.evaluateFaceSimi(app, frame(Face()), frame()), 0f)
    }

    @Test fun printInfoLogsPackageName() {
        // printInfo must write a log line containing the app's package name.
        FaceVerifyUtils().printInfo(app)
        assertTrue(ShadowLog.getLogs().any { app.packageName in it.msg })
    }
}
