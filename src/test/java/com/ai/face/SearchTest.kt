/*
 * Drives face library storage and 1:N search through the SDK on drawn faces, and checks results in
 * the database DAO and in recording callbacks. library() empties the table and enrols Alice and
 * Bob. start() builds a search process, wraps it in a FaceSearchProcessor and starts it with
 * runSearch, and feed() then sends three frames with set pauses between them. Rec and Cb only
 * store what each callback received, so assertions read them after waitFor has idled the main
 * looper. Each test first clears the table or rebuilds the library.
 */
package com.ai.face

import android.graphics.Bitmap
import android.os.Looper
import com.ai.face.core.db.DatabaseManger
import com.ai.face.faceSearch.search.FaceSearchImagesManger
import com.ai.face.faceSearch.search.SearchProcessBuilder
import com.ai.face.faceSearch.search.SearchProcessCallBack
import com.ai.face.faceSearch.utils.FaceSearchResult
import face.model.loader.FaceModelLoader
import face.model.loader.FaceSearchProcessor
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@Suppress("OVERRIDE_DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * dao and mgr are getters, so every use asks the singletons again instead of holding one
     * instance.
     */
    private val dao get() = DatabaseManger.getInstance(app).searchEmbeddingDao()
    private val lib = File(app.filesDir, "lib")
    private val mgr get() = FaceSearchImagesManger.getInstance(app)

    private class Rec : SearchProcessCallBack() {
        // bright counts brightness callbacks; detected counts only non-empty detection lists.
        val tips = mutableListOf<Int>(); var bright = 0; var detected = 0; var log: String? = null
        var name: String? = null; var score = 0f; var face: Bitmap? = null; var matched: List<String>? = null
        override fun onProcessTips(tipsCode: Int) { tips += tipsCode }
        override fun onFaceBrightness(faceBrightness: Float) { bright++ }
        override fun onFaceDetected(faceSearchResults: List<FaceSearchResult>) { if (faceSearchResults.isNotEmpty()) detected++ }
        override fun onMostSimilar(name: String, mostSimilar: Float, faceBitmap: Bitmap?) { this.name = name; score = mostSimilar; face = faceBitmap }
        override fun onFaceMatched(faceSearchResults: List<FaceSearchResult>, cropFaceBitmap: Bitmap?) { matched = faceSearchResults.map { it.faceName } }
        override fun onLog(log: String) { this.log = log }
    }

    private inner class Cb : FaceSearchImagesManger.Callback {
        var face: Bitmap? = null; var emb: FloatArray? = null; var onMain = false; var failed: String? = null
        /**
         * onMain records whether success arrived on the main looper, which the library test
         * asserts.
         */
        override fun onSuccess(bitmap: Bitmap, faceEmbedding: FloatArray) { face = bitmap; emb = faceEmbedding; onMain = Looper.myLooper() == Looper.getMainLooper() }
        override fun onFailed(msg: String) { failed = msg }
    }

    /**
     * add blocks until onSuccess sets face. If enrolment fails, face stays null and waitFor runs
     * its full 5000 ms.
     */
    private fun add(p: Person, name: String) = Cb().also { mgr.insertOrUpdateFaceImage(frame(Face(p)), "$lib/$name", it); waitFor { it.face != null } }

    private fun library() { dao.clearAll(); add(ALICE, "alice.jpg"); add(BOB, "bob.jpg") }

    /**
     * threshold defaults to 0.85, the low end of the range the stranger test accepts;
     * searchFindsAlice turns all on and reads onFaceMatched.
     */
    private fun start(rec: Rec, threshold: Float = 0.85f, all: Boolean = false): FaceSearchProcessor {
        val b = SearchProcessBuilder.Builder(app).setProcessCallBack(rec).setThreshold(threshold).setCallBackAllMatch(all).create()
        // The processor is created before runSearch starts the search on the same builder.
        return FaceSearchProcessor(b).also { FaceModelLoader.getInstance(app).runSearch(app, b) }
    }

    /** Three frames: brightness only, align + match timer start, then > 600 ms later the report. */
    private fun feed(rec: Rec, next: () -> Unit) {
        // The waits are 300 ms after the first frame and 700 ms after the second, so the third
        // arrives more than 600 ms after the match timer started. The last wait lasts up to 5000
        // ms for a name, tip -2 or tip 5.
        next(); waitFor(300) { false }
        next(); waitFor(700) { false }
        next(); waitFor { rec.name != null || rec.tips.any { it == -2 || it == 5 } }
    }

    /** Insert, replace, no face, delete, clear. */
    @Test fun libraryKeepsOneFileAndRowPerImage() {
        dao.clearAll()
        val path = "$lib/alice.jpg"
        val a = add(ALICE, "alice.jpg")
        // Success was delivered on the main thread, the file exists and a non-empty face bitmap
        // came back.
        assertTrue(a.onMain); assertTrue(File(path).isFile); assertTrue(a.face!!.width > 0)
        assertEquals(listOf("alice.jpg"), dao.getAll().map { it.name })
        assertArrayEquals(a.emb, dao.getAll()[0].featureArray, 0f)
        // Bob is written to Alice's path, so the one row is replaced with Bob's embedding rather
        // than a second row being added.
        val b = Cb().also { mgr.insertOrUpdateFaceImage(frame(Face(BOB)), path, it); waitFor { it.face != null } }
        val rows = dao.getAll()
        assertEquals(1, rows.size); assertArrayEquals(b.emb, rows[0].featureArray, 0f)
        assertFalse(b.emb!!.contentEquals(a.emb))
        // failed is checked with no wait, so a frame with no face is rejected before
        // insertOrUpdateFaceImage returns, and no file is written.
        val none = Cb().also { mgr.insertOrUpdateFaceImage(frame(), "$lib/none.jpg", it) }
        assertNotNull(none.failed); assertNull(none.face); assertFalse(File("$lib/none.jpg").exists())
        // The file is gone as soon as deleteFaceImage returns, but the row is removed later, hence
        // the waitFor.
        assertTrue(mgr.deleteFaceImage(path)); assertFalse(File(path).exists())
        waitFor { dao.getAll().isEmpty() }; assertTrue(dao.getAll().isEmpty())
        library()
        assertEquals(2, dao.getAll().size)
        // clearFaceImages empties the folder at once, and the table empties later.
        assertTrue(mgr.clearFaceImages(lib.path)); assertTrue(lib.listFiles()!!.isEmpty())
        waitFor { dao.getAll().isEmpty() }; assertTrue(dao.getAll().isEmpty())
    }

    /** ALICE frames are found as alice.jpg, with all matches reported. */
    @Test fun searchFindsAlice() {
        library()
        val rec = Rec(); val p = start(rec, all = true)
        // Starting the search alone reports tip 1 exactly once.
        assertEquals(listOf(1), rec.tips)
        p.processBitmap(frame(Face()), null); waitFor { rec.bright > 0 }
        // The first frame gives one brightness report and no detection.
        assertEquals(1, rec.bright); assertEquals(0, rec.detected)
        feed(rec) { p.processBitmap(frame(Face()), null) }
        // bright is still 1 after three more frames, so brightness is reported only for the first
        // frame.
        assertTrue(rec.tips.contains(10)); assertEquals(1, rec.bright); assertTrue(rec.detected > 0)
        assertEquals("alice.jpg", rec.name); assertTrue(rec.score > 0.85f); assertNotNull(rec.face)
        assertEquals(listOf("alice.jpg"), rec.matched); assertNotNull(rec.log)
    }

    /** A match dropped when the face is lost goes with it: the next person alone is reported. */
    @Test fun lostFaceDropsItsBestMatch() {
        library()
        val rec = Rec(); val p = start(rec, all = true)
        // Two Bob frames 300 ms apart start a match, then a faceless frame leaves tip 3 last.
        repeat(2) { p.processBitmap(frame(Face(BOB)), null); waitFor(300) { false } }
        p.processBitmap(frame(), null); waitFor(600) { false }
        assertEquals(3, rec.tips.last())
        feed(rec) { p.processBitmap(frame(Face(size = 240)), null) }
        // Only alice.jpg is reported for the larger Alice face, so Bob's earlier match was dropped
        // with the lost face.
        assertEquals("alice.jpg", rec.name); assertEquals(listOf("alice.jpg"), rec.matched)
    }

    /** A stranger gives tip -2, a threshold out of 0.85..0.95 gives tip 5; neither reports a match. */
    @Test fun strangerAndBadThresholdDoNotMatch() {
        library()
        val carol = Rec(); val p = start(carol)
        feed(carol) { p.processBitmap(frame(Face(CAROL)), null) }
        assertTrue(carol.tips.contains(-2)); assertNull(carol.name)
        // 0.5 lies outside 0.85..0.95, so the search gives tip 5, no stranger tip and no name.
        val low = Rec(); val q = start(low, threshold = 0.5f)
        feed(low) { q.processBitmap(frame(Face()), null) }
        assertTrue(low.tips.contains(5)); assertFalse(low.tips.contains(-2)); assertNull(low.name)
    }

    /** An empty library gives tip -1 and the frames are ignored. */
    @Test fun emptyLibraryIgnoresFrames() {
        dao.clearAll()
        val rec = Rec(); val p = start(rec)
        repeat(2) { p.processBitmap(frame(Face()), null); waitFor(300) { false } }
        // With no rows, the only tip is -1 and no frame reaches brightness.
        assertEquals(listOf(-1), rec.tips); assertEquals(0, rec.bright); assertNull(rec.name)
    }

    /** A sideways RGBA camera frame turned by 90 reaches the same match. */
    @Test fun imageProxyFindsAlice() {
        library()
        val rec = Rec(); val p = start(rec)
        // The frame is turned -90 degrees and tagged with rotation 90, and processImageProxy gets
        // 90 as well.
        val proxy = imageProxy(sideways(frame(Face())), 90)
        feed(rec) { p.processImageProxy(proxy, 90) }
        assertEquals("alice.jpg", rec.name); assertTrue(rec.score > 0.85f); assertEquals(1, rec.bright)
    }
}
