/*
 * Runs the SDK's main flows on faces drawn by frame() and prints what comes back instead of
 * asserting it. First Alice's base embedding is enrolled, then Alice and Bob are written into one
 * library folder. Next, a shifted Alice frame is verified 1:1 against the base embedding with
 * liveness off, and finally the library is searched with Bob's face. Each asynchronous step is
 * followed by waitFor, which idles the main looper until a callback sets a local flag, so the next
 * step can use the previous result.
 */
package com.ai.face

import android.graphics.Bitmap
import com.ai.face.base.baseImage.FaceAIUtils
import com.ai.face.faceSearch.search.FaceSearchImagesManger
import com.ai.face.faceSearch.search.SearchProcessBuilder
import com.ai.face.faceSearch.search.SearchProcessCallBack
import com.ai.face.faceVerify.verify.FaceProcessBuilder
import com.ai.face.faceVerify.verify.FaceVerifyUtils
import com.ai.face.faceVerify.verify.ProcessCallBack
import com.ai.face.faceVerify.verify.liveness.FaceLivenessType
import face.model.loader.FaceModelLoader
import face.model.loader.FaceSearchProcessor
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Example, not a test: base face, face library, 1:1 verification and 1:N search on drawn people. */
@RunWith(RobolectricTestRunner::class)
class FaceSdkExample {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        var base: FloatArray? = null
        // The 400x400 frame holds a 240-pixel face centred at (200,200), leaving 80 pixels of
        // background on each side. If onFailed fires, base stays null, waitFor runs its full 5000
        // ms and the verifier later receives a null embedding.
        FaceAIUtils.getInstance(app).disposeBaseFaceImage(app, frame(Face(size = 240, cx = 200, cy = 200), w = 400, h = 400),
            object : FaceAIUtils.Callback {
                override fun onSuccess(bitmap: Bitmap, faceEmbedding: FloatArray) { base = faceEmbedding }
                override fun onFailed(msg: String, errorCode: Int) = println("base face failed: $msg")
            })
        waitFor { base != null }
        println("base face of Alice: ${base?.size} features")

        val lib = File(app.filesDir, "faceLib")
        var added = 0
        for ((name, person) in listOf("alice.jpg" to ALICE, "bob.jpg" to BOB)) {
            // Both paths are built from lib, so the images land in the same folder that
            // setFaceLibFolder later points the search at.
            FaceSearchImagesManger.getInstance(app).insertOrUpdateFaceImage(frame(Face(person)), "$lib/$name",
                object : FaceSearchImagesManger.Callback {
                    override fun onSuccess(bitmap: Bitmap, faceEmbedding: FloatArray) { added++ }
                    override fun onFailed(msg: String) = println("library: $msg")
                })
        }
        waitFor { added == 2 }
        println("face library: ${lib.list()?.sorted()}")

        FaceVerifyUtils().apply {
            setDetectorParams(FaceProcessBuilder.Builder(app).setLivenessType(FaceLivenessType.NONE).setFaceEmbedding(base)
                .setProcessCallBack(object : ProcessCallBack() {
                    override fun onProcessTips(code: Int) = println("verify tip $code")
                    override fun onVerifyMatched(matched: Boolean, similarity: Float, liveness: Float, bitmap: Bitmap?) =
                        println("verify: matched=$matched similarity=$similarity liveness=$liveness")
                }).create())
            // cx = 300 draws Alice 20 pixels left of the default centre, so the frame being
            // verified differs from the enrolled one.
            goVerifyWithBitmap(frame(Face(cx = 300)))
        }

        var found = false
        val builder = SearchProcessBuilder.Builder(app).setFaceLibFolder(lib.path).setProcessCallBack(object : SearchProcessCallBack() {
            override fun onProcessTips(tipsCode: Int) = println("search tip $tipsCode")
            override fun onMostSimilar(name: String, mostSimilar: Float, faceBitmap: Bitmap?) {
                println("search: most similar $name score $mostSimilar"); found = true
            }
        }).create()
        val processor = FaceSearchProcessor(builder)
        FaceModelLoader.getInstance(app).runSearch(app, builder)
        // The condition lambda feeds a new Bob frame and then sleeps 300 ms on every poll. Frames
        // therefore keep arriving for up to 3000 ms, until onMostSimilar sets found.
        waitFor(3000) { processor.processBitmap(frame(Face(BOB)), null); Thread.sleep(300); found }
    }
}
