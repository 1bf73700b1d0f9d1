/*
 * Singleton holding the face library loaded from the database, plus the search detector and
 * embedder, both created once from the first context's assets. runSearch replaces the library list
 * whole and reports empty or prepared through the builder's callback. It sets isReady to match
 * and, when there are faces, clears the registered processor's busy flag.
 */
package face.model.loader

import android.content.Context
import com.ai.face.core.db.DatabaseManger
import com.ai.face.core.db.SearchEmbedding
import com.ai.face.faceSearch.search.SearchProcessBuilder
import com.ai.face.faceSearch.search.SearchProcessTipsCode
import detection.FaceDetector
import model.FaceEmbedder

/**
 * 人脸搜索模型和人脸库：检测器、特征提取器只创建一次，runSearch 从数据库载入人脸库特征
 */
class FaceModelLoader private constructor(context: Context) {

    val faceDetector: FaceDetector = FaceDetector(context.assets)
    val faceEmbedder: FaceEmbedder = FaceEmbedder(context.assets)

    @Volatile
    var embeddings: List<SearchEmbedding> = emptyList()
        private set

    @Volatile
    var isReady = false
        private set

    // 当前进行搜索的处理器，由 BaseFaceProcessor 创建时设置
    @Volatile
    var processor: BaseFaceProcessor? = null

    /**
     * 载入人脸库，准备（下一次）搜索
     */
    fun runSearch(context: Context, builder: SearchProcessBuilder) {
        // The read runs on the calling thread and assigns a new list, so readers of the volatile
        // field see either the old list or the new one.
        embeddings = DatabaseManger.getInstance(context).searchEmbeddingDao().getAll()
        if (embeddings.isEmpty()) {
            builder.processCallBack.onProcessTips(SearchProcessTipsCode.FACE_DIR_EMPTY)
            // An empty library leaves the processor's busy flag as it was.
            isReady = false
        } else {
            builder.processCallBack.onProcessTips(SearchProcessTipsCode.SEARCH_PREPARED)
            isReady = true
            // ?. skips this while no BaseFaceProcessor has been constructed; in that case only the
            // tip and isReady change.
            processor?.setBusy(false)
        }
    }

    companion object {
        @Volatile
        private lateinit var instance: FaceModelLoader

        fun getInstance(context: Context): FaceModelLoader {
            if (!::instance.isInitialized) {
                synchronized(FaceModelLoader::class.java) {
                    if (!::instance.isInitialized) {
                        instance = FaceModelLoader(context)
                    }
                }
            }
            return instance
        }
    }
}
