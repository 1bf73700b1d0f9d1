/*
 * Finds the single most prominent face in a camera frame and compares it against stored face
 * embeddings, reporting progress and results through the builder's callbacks. Each frame comes in
 * as an ImageProxy converted to a Bitmap, or as a Bitmap pair. It is rejected when no face is
 * found, the IR image has no face, or the face is too small or too large. The busy flag is cleared
 * on every exit so the next frame can enter. The first frame that passes the size checks only
 * reports brightness; later frames align and crop the face and search for it. A match has to
 * persist for more than 600 ms across frames before onMostSimilar fires. The match fields are
 * shared between the calling thread and coroutines launched on the main thread.
 */
package face.model.loader

import android.graphics.Bitmap
import android.graphics.Rect

import androidx.camera.core.ImageProxy

import com.ai.face.base.utils.BitmapUtils
import com.ai.face.base.utils.DataConvertUtils
import com.ai.face.faceSearch.search.SearchProcessBuilder
import com.ai.face.faceSearch.search.SearchProcessTipsCode
import com.ai.face.faceSearch.utils.FaceSearchResult

import detection.DetectedFace
import detection.FaceAligner
import crop.BitmapCropper
import log.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import kotlin.math.min

/**
 * 人脸搜索处理器：检测人脸、对齐并抠取人脸，再与已注册的人脸特征比对
 */
class FaceSearchProcessor(
    processBuilder: SearchProcessBuilder
):BaseFaceProcessor(processBuilder) {

    /**
     * Kept as SearchProcessBuilder so that the threshold, mirroring, callbacks and search interval
     * are reachable.
     */
    private var builder:SearchProcessBuilder = processBuilder
    /**
     * Time of the last onFaceDetected post, used to limit that callback to about one post every
     * 200 ms.
     */
    private var lastNotifyTime = 0L
    /**
     * Set on each above-threshold frame and on each no-match tip, so the NO_MATCHED tip fires at
     * most about once a second.
     */
    private var lastDetectTime:Long = 0L
    /**
     * Holds the raw frame at first and the aligned image after alignment; this is the image passed
     * to onMostSimilar and onFaceMatched.
     */
    private lateinit var reuseBitmap:Bitmap
    private var startTime = 0L
    /**
     * Zero means no match window is open; nonzero is when the current run of matching frames
     * began.
     */
    private var matchStartTime = 0L
    private var bestScore:Float = 0F
    private var bestFaceId = ""
    /**
     * faceResults[0] and faceCrops[0] always describe the same face; searchFace reads only index 0
     * of each.
     */
    private val faceResults = ArrayList<FaceSearchResult>(1)
    private val faceCrops = ArrayList<Bitmap>(1)
    private val matchedResults = ArrayList<FaceSearchResult>(1) // 匹配超阈值的所有人脸
    private var firstFrame = true // 首帧只回调亮度，之后的帧才进行人脸对齐和搜索

    override fun processBitmap(rgbBitmap: Bitmap, irBitmap: Bitmap?) {
        if (isBusy() || !isReady()) return
        setBusy(true)
        startTime = System.currentTimeMillis()
        reuseBitmap = rgbBitmap
        val w = rgbBitmap.width
        val h = rgbBitmap.height

        // Detection runs on the whole frame; the threshold checks below decide whether the frame
        // continues.
        val rgbFaces: List<DetectedFace> = faceDetector.detect(rgbBitmap, 110)

        //***************************************************************//
        //******************** 人脸状态检测处理 ********************************//
        //***************************************************************//
        // 首先判断有没有检测到人脸
        if (rgbFaces.isEmpty()) {
            // Results are cleared and re-posted only when some were shown before, so the UI hears
            // once that the face left.
            MainScope().launch {
                clearMatch() // 清除匹配计时
                builder.processCallBack.onProcessTips(SearchProcessTipsCode.NO_LIVE_FACE)

                if (faceResults.isNotEmpty()) {
                    faceResults.clear()
                    faceCrops.clear()
                    builder.processCallBack.onFaceDetected(faceResults)
                }
            }
            pauseFor(500)
            setBusy(false)
            // With no face, the next face to appear gets a fresh brightness-only frame before
            // searching resumes.
            firstFrame = true
            return
        }

        // 多个人脸
        if (rgbFaces.size > 1) {
            MainScope().launch {
                builder.processCallBack.onProcessTips(SearchProcessTipsCode.TOO_MUCH_FACE)
            }
        }

        // 判断是否进行双目活体校验
        if (builder.isNeedNirLiveness || irBitmap != null) {
            // This check runs when IR liveness is required or an IR frame was supplied. An IR
            // image with no face drops the frame and discards any open match window.
            val nirFaces: List<DetectedFace> = faceDetector.detect(irBitmap, 110)
            if (nirFaces.isEmpty()) { // 红外图检测不到人脸
                MainScope().launch {
                    clearMatch() // 清除匹配计时
                    builder.processCallBack.onProcessTips(SearchProcessTipsCode.IR_LIVE_ERROR)
                }
                pauseFor(500)
                setBusy(false)
                return
            }
        }

        // 多张人脸时取分数最高的
        faceResults.clear()
        faceCrops.clear()

        // Keeps the highest-scoring detection; on a tie, the earlier face stays.
        var topScoreFace = rgbFaces[0]
        for (face in rgbFaces) {
            if (face.score > topScoreFace.score) {
                topScoreFace = face
            }
        }
        val rect = topScoreFace.bounds
        val faceSize = rect.bottom - rect.top
        // Uses integer maths. For a 640x480 frame, min is 480 and 480*2/10 = 96, so the fixed 148
        // floor decides; the upper limit is 480*13/20 = 312.
        val minFaceSize = min(w, h) * 2 / 10 // 过小不检测人脸
        if (faceSize < minFaceSize || faceSize < 148) {
            MainScope().launch {
                builder.processCallBack.onProcessTips(SearchProcessTipsCode.FACE_TOO_SMALL)
                faceResults.clear()
                faceCrops.clear()
                builder.processCallBack.onFaceDetected(faceResults)
            }
            pauseFor(900)
            setBusy(false)
            return
        }else if (faceSize > min(w, h) * 13 / 20){ //人脸太大啦
            MainScope().launch {
                builder.processCallBack.onProcessTips(SearchProcessTipsCode.FACE_TOO_LARGE)
            }
            pauseFor(500)
            setBusy(false)
            return
        }

        //***************************************************************//
        //******************** 输出人脸搜索候选图 ********************************//
        //***************************************************************//
        MainScope().launch {
            builder.processCallBack.onProcessTips(SearchProcessTipsCode.FACE_SIZE_FIT)
        }

        // The brightness frame skips alignment and search entirely.
        if (firstFrame){
            val brightness = BitmapUtils.calculateBrightness(reuseBitmap)
            MainScope().launch {
                builder.processCallBack.onFaceBrightness(brightness)
            }

            firstFrame = false
            setBusy(false)
            return
        }else{
            // 人脸对齐后的RGB图
            reuseBitmap = FaceAligner.align(rgbBitmap,topScoreFace.landmarks)

            // 对齐后重新检测人脸位置，并抠取最终人脸
            val newRGBFaces: List<DetectedFace> = faceDetector.detect(reuseBitmap, 154)
            // After alignment the face is detected again; if that fails, the frame is dropped with
            // only a log line.
            if (newRGBFaces.isEmpty()) {
                Logger.info("FaceSearch1","face align then detectFaces failed!")
                setBusy(false)
                return
            }
            // Takes the first re-detected face, not the highest-scoring one.
            val bestFace = newRGBFaces[0]
            bestFace.calibrate()
            bestFace.setImageSize(reuseBitmap.width, reuseBitmap.height)
            val faceBox = bestFace.bounds
            // The rect is mirrored across the image width for display when isMirror is set. Name
            // and score are placeholders that searchFace overwrites.
            faceResults.add(FaceSearchResult(
                faceRect = bestFace.mirroredRect(builder.isMirror,reuseBitmap.width),
                faceName = "",
                faceScore = 0f
            ))
            // The crop uses the unmirrored bounds, so it matches the pixels of the aligned image.
            faceCrops.add(BitmapCropper.crop(reuseBitmap, faceBox))
        }

        if (System.currentTimeMillis() - lastNotifyTime > 200L) {
            MainScope().launch {
                builder.processCallBack.onFaceDetected(faceResults)
                lastNotifyTime = System.currentTimeMillis()
            }
        }

        // The search runs on the calling thread, and busy is cleared only after it returns.
        searchFace(faceCrops, faceResults)
        setBusy(false)
    }

    override fun processImageProxy(imageProxy: ImageProxy, rotationDegrees: Int) {
        // Returning before conversion avoids building a Bitmap for frames that would be ignored
        // anyway.
        if (isBusy() || !isReady()) {
            // 正在检测或未准备就绪时直接返回
            return
        }
        val bitmap: Bitmap = DataConvertUtils.imageProxy2Bitmap(imageProxy,rotationDegrees,builder.isImageFlipped)
        // No IR frame is passed, so the IR check here depends only on isNeedNirLiveness.
        processBitmap(bitmap, null)
    }

    override fun reset() {
        // Sets busy and clears the best-so-far fields; matchStartTime and matchedResults are left
        // as they are.
        setBusy(true)
        bestScore = 0f
        bestFaceId = ""
    }

    // The match timer goes with the best match and the all-match list gathered while it ran.
    private fun clearMatch() {
        matchStartTime = 0
        bestScore = 0f
        bestFaceId = ""
        matchedResults.clear()
    }

    // 耗时操作
    fun searchFace(bitmapList: List<Bitmap>, faceSearchResults: List<FaceSearchResult>) {
        // Thresholds outside 0.85 to 0.95 (for example 0.8) give a tip and no search.
        if (builder.threshold < 0.85 || builder.threshold > 0.95) {
            CoroutineScope(Dispatchers.Main).launch {
                builder.processCallBack.onProcessTips(SearchProcessTipsCode.THRESHOLD_ERROR)
            }
            return
        }else{
            CoroutineScope(Dispatchers.Main).launch {
                builder.processCallBack.onProcessTips(SearchProcessTipsCode.SEARCHING)
            }
        }

        // Only the first crop is embedded; queryEmbedding is stored on the base class.
        queryEmbedding = faceEmbedder.embed(bitmapList[0])
        var highestSimilarity = 0f
        var closestName = ""

        match@for (face in embeddings) {
            val similarity: Float = faceEmbedder.similarity(queryEmbedding, face.featureArray)
            // A score exactly equal to the threshold does not count as a match.
            if (similarity > builder.threshold) {
                if (similarity > highestSimilarity) {
                    highestSimilarity = similarity
                    closestName = face.name
                }

                if (builder.isCallBackAllMatch){
                    // Keeps one entry per name. If "A" is stored at 0.90 and scores 0.93 now, the
                    // entry is removed, updated and appended. The labelled continue then moves on
                    // to the next embedding.
                    for (result in matchedResults) {
                        if (result.faceName == face.name) {
                            if (similarity > result.faceScore) {
                                matchedResults.remove(result)
                                result.faceScore = similarity
                                matchedResults.add(result)
                            }
                            continue@match
                        }
                    }
                    // Entries for the all-match list carry an empty Rect because only names and
                    // scores are reported.
                    matchedResults.add(FaceSearchResult(faceRect = Rect(),
                        faceName = face.name,
                        faceScore = similarity))
                }
            }
        }

        // This writes into the same object held by faceResults, so the list posted to
        // onFaceDetected shows the name and score.
        faceSearchResults[0].faceName = closestName
        faceSearchResults[0].faceScore = highestSimilarity

        if (highestSimilarity > builder.threshold) {
            lastDetectTime = System.currentTimeMillis()
            val searchLog = "Takes ${ lastDetectTime - startTime} ms ," +
                    "${embeddings.size} face images."

            // 记录本轮最高分的结果
            if (highestSimilarity > bestScore) {
                bestScore = highestSimilarity
                bestFaceId = closestName
            }

            // The first matching frame only opens the window. A later match after more than 600 ms
            // reports the result, for example matches at 0 and 700 ms; a match at 300 ms only
            // updates the best.
            if (matchStartTime == 0L) {
                matchStartTime = System.currentTimeMillis()
                return
            }else if (System.currentTimeMillis() - matchStartTime > 600){
                matchStartTime = 0
                //最终结果
                CoroutineScope(Dispatchers.Main).launch {
                    builder.processCallBack.onMostSimilar(
                        bestFaceId,
                        bestScore,
                        reuseBitmap
                    )
                    bestScore = 0f
                    bestFaceId = ""

                    // 返回所有比对成功的人脸，按分数从高到低排序
                    if (builder.isCallBackAllMatch){
                        if (matchedResults.size > 1){
                            matchedResults.sortWith { o1, o2 ->
                                o2.faceScore.compareTo(o1.faceScore)
                            }
                        }

                        builder.processCallBack.onFaceMatched(matchedResults,reuseBitmap)
                        matchedResults.clear()
                    }

                    //开启下一次搜索
                    FaceModelLoader.getInstance(builder.context).runSearch(builder.context, builder)
                    builder.processCallBack.onLog(searchLog)
                }

                // The pause uses the builder's configured interval before the next search.
                pauseFor(builder.searchIntervalTime)
                return
            }
        }else if (System.currentTimeMillis() - lastDetectTime > 1000L) {
            // 相似度分数太低
            MainScope().launch {
                builder.processCallBack.onProcessTips(SearchProcessTipsCode.NO_MATCHED)
                lastDetectTime = System.currentTimeMillis()
                // Runs in the coroutine, so the open window, the best result and the all-match
                // list are discarded on the main thread.
                clearMatch()
            }
            //************* 降低分析频率 *****************//
            pauseFor(100)
            return
        }
    }

}
