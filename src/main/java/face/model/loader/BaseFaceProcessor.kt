/*
 * Base for search processors that share the FaceModelLoader singleton's detector, embedder and
 * loaded embeddings. Building one registers it as the loader's processor, replacing any earlier
 * one, so runSearch clears busy only on the newest processor. Subclasses handle bitmaps or camera
 * frames and implement reset, while the base tracks a busy flag and a time-based pause.
 */
package face.model.loader

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import com.ai.face.core.db.SearchEmbedding
import com.ai.face.faceSearch.search.SearchProcessBuilder
import detection.FaceDetector
import model.FaceEmbedder

/**
 * 搜索处理器基类：共用 FaceModelLoader 的模型和人脸库，管理忙碌、就绪和暂停状态
 */
abstract class BaseFaceProcessor(builder: SearchProcessBuilder) {

    private val modelLoader: FaceModelLoader = FaceModelLoader.getInstance(builder.context)

    val faceDetector: FaceDetector = modelLoader.faceDetector
    val faceEmbedder: FaceEmbedder = modelLoader.faceEmbedder

    // 人脸库特征，随 runSearch 更新
    val embeddings: List<SearchEmbedding>
        get() = modelLoader.embeddings

    var queryEmbedding: FloatArray = FloatArray(0)

    @Volatile
    private var busy = false

    @Volatile
    private var pauseEndTime = 0L

    init {
        modelLoader.processor = this
    }

    fun isBusy(): Boolean = busy

    fun setBusy(busy: Boolean) {
        this.busy = busy
    }

    // 人脸库已载入且不在暂停中
    fun isReady(): Boolean = modelLoader.isReady && System.currentTimeMillis() >= pauseEndTime

    fun pauseFor(ms: Long) {
        // Example: pauseFor(1000) at time T keeps isReady false until T+1000; a later call
        // replaces the end time rather than adding to it.
        pauseEndTime = System.currentTimeMillis() + ms
    }

    abstract fun processBitmap(rgbBitmap: Bitmap, irBitmap: Bitmap?)

    abstract fun processImageProxy(imageProxy: ImageProxy, rotationDegrees: Int)

    abstract fun reset()
}
