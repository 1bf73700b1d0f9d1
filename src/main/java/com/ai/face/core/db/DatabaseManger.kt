/*
 * Keeps one process-wide SQLite database for face-search embeddings and one SearchEmbeddingDao
 * bound to its open helper. The table keys rows by name and holds a feature blob and a timestamp.
 * The column constants are internal so that the DAO builds its queries from the same names.
 */
package com.ai.face.core.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import dao.SearchEmbeddingDao

/**
 * 人脸搜索特征库：一个 SQLite 数据库，一张 SearchEmbedding 表
 */
class DatabaseManger private constructor(context: Context) {

    /**
     * The application context is used so that the singleton does not hold onto the context passed
     * by its first caller.
     */
    private val helper = object : SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE_NAME ($COLUMN_NAME TEXT PRIMARY KEY, " +
                        "$COLUMN_FEATURES BLOB, $COLUMN_TIMESTAMP INTEGER)"
            )
        }

        // Nothing runs on upgrade, so raising DB_VERSION leaves the existing table unchanged.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }

    private val searchEmbeddingDao = SearchEmbeddingDao(helper)

    fun searchEmbeddingDao(): SearchEmbeddingDao = searchEmbeddingDao

    companion object {
        private const val DB_NAME = "face_search.db"
        private const val DB_VERSION = 1
        internal const val TABLE_NAME = "search_embedding"
        internal const val COLUMN_NAME = "name"
        internal const val COLUMN_FEATURES = "features"
        internal const val COLUMN_TIMESTAMP = "timestamp"

        @Volatile
        private lateinit var instance: DatabaseManger

        fun getInstance(context: Context): DatabaseManger {
            if (!::instance.isInitialized) {
                synchronized(DatabaseManger::class.java) {
                    // The check is repeated under the lock so that two threads that both saw no
                    // instance build only one; contexts passed in later calls are ignored.
                    if (!::instance.isInitialized) {
                        instance = DatabaseManger(context)
                    }
                }
            }
            return instance
        }
    }
}
