package com.daldatro.ooxx.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

/** KeyValuePair.Dao over the KeyValuePair table of [AppDatabase]. */
class KeyValuePairDao : KeyValuePair.Dao {
    override fun get(key: String): KeyValuePair? =
        AppDatabase.db.query(
            "KeyValuePair", arrayOf("valueType", "value"), "key = ?", arrayOf(key), null, null, null
        ).use { cursor ->
            if (cursor.moveToFirst()) KeyValuePair(key).apply {
                valueType = cursor.getInt(0)
                value = cursor.getBlob(1)
            } else null
        }

    /** Inserts the pair, replacing any row with the same key; returns the row id. */
    override fun put(pair: KeyValuePair): Long {
        val values = ContentValues().apply {
            put("key", pair.key)
            put("valueType", pair.valueType)
            put("value", pair.value)
        }
        return AppDatabase.db.insertWithOnConflict(
            "KeyValuePair", null, values, SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    override fun delete(key: String): Int =
        AppDatabase.db.delete("KeyValuePair", "key = ?", arrayOf(key))
}
