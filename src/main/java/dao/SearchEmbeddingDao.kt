/*
 * Stores and loads SearchEmbedding rows through the helper owned by DatabaseManger. Feature arrays
 * are written as big-endian float bytes, four per value, and decoded the same way on read. Every
 * call asks the helper for its database, which the helper opens once and reuses.
 */
package dao

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.ai.face.core.db.DatabaseManger.Companion.COLUMN_FEATURES
import com.ai.face.core.db.DatabaseManger.Companion.COLUMN_NAME
import com.ai.face.core.db.DatabaseManger.Companion.COLUMN_TIMESTAMP
import com.ai.face.core.db.DatabaseManger.Companion.TABLE_NAME
import com.ai.face.core.db.SearchEmbedding
import java.nio.ByteBuffer

/**
 * SearchEmbedding 表的读写，特征以 ByteBuffer 打包成 BLOB
 */
class SearchEmbeddingDao(private val helper: SQLiteOpenHelper) {

    // 同名记录被替换
    fun insert(searchEmbedding: SearchEmbedding) {
        val values = ContentValues()
        values.put(COLUMN_NAME, searchEmbedding.name)
        values.put(COLUMN_FEATURES, toBytes(searchEmbedding.featureArray))
        values.put(COLUMN_TIMESTAMP, searchEmbedding.timestamp)
        // Name is the primary key, so a row with a matching name takes the replace path; the
        // timestamp is stored as given.
        helper.writableDatabase.insertWithOnConflict(
            TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    fun delete(name: String) {
        // The name is passed as a bound argument, and an unknown name removes nothing.
        helper.writableDatabase.delete(TABLE_NAME, "$COLUMN_NAME = ?", arrayOf(name))
    }

    fun clearAll() {
        // A null where clause removes every row but keeps the table.
        helper.writableDatabase.delete(TABLE_NAME, null, null)
    }

    fun getAll(): List<SearchEmbedding> {
        val list = ArrayList<SearchEmbedding>()
        // use closes the cursor even when building a row throws, and every row is loaded into
        // memory at once.
        helper.readableDatabase.query(TABLE_NAME, null, null, null, null, null, null).use { cursor ->
            val nameIndex = cursor.getColumnIndexOrThrow(COLUMN_NAME)
            val featuresIndex = cursor.getColumnIndexOrThrow(COLUMN_FEATURES)
            val timestampIndex = cursor.getColumnIndexOrThrow(COLUMN_TIMESTAMP)
            while (cursor.moveToNext()) {
                list.add(
                    SearchEmbedding(
                        name = cursor.getString(nameIndex),
                        featureArray = toFloats(cursor.getBlob(featuresIndex)),
                        timestamp = cursor.getLong(timestampIndex)
                    )
                )
            }
        }
        return list
    }

    private fun toBytes(floats: FloatArray): ByteArray {
        // allocate and wrap both default to big-endian, so toBytes and toFloats agree; for
        // example, 256 floats take 1024 bytes.
        val buffer = ByteBuffer.allocate(floats.size * 4)
        buffer.asFloatBuffer().put(floats)
        return buffer.array()
    }

    private fun toFloats(bytes: ByteArray): FloatArray {
        val floatBuffer = ByteBuffer.wrap(bytes).asFloatBuffer()
        // The float count is the blob length divided by 4, rounded down.
        val floats = FloatArray(floatBuffer.remaining())
        floatBuffer.get(floats)
        return floats
    }
}
