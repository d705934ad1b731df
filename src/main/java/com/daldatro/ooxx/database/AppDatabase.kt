package com.daldatro.ooxx.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.daldatro.ooxx.Core

/** The app's own SQLite file, holding the settings (KeyValuePair) and the servers (Server). */
class AppDatabase(val app: Context) : SQLiteOpenHelper(app, "app.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE KeyValuePair (key TEXT PRIMARY KEY, valueType INTEGER NOT NULL, value BLOB NOT NULL)")
        db.execSQL(
            "CREATE TABLE Server (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, host TEXT NOT NULL, " +
                    "remotePort INTEGER NOT NULL, password TEXT NOT NULL, method TEXT NOT NULL, city TEXT, " +
                    "tx INTEGER NOT NULL DEFAULT 0, rx INTEGER NOT NULL DEFAULT 0)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        private var helper: AppDatabase? = null

        /**
         * The open database of the current Core.app. It is reopened when Core.app is another
         * Application than the one it was opened with (a new test under Robolectric).
         */
        val db: SQLiteDatabase
            @Synchronized get() {
                var current = helper
                if (current == null || current.app !== Core.app) {
                    current?.close()
                    current = AppDatabase(Core.app)
                    helper = current
                }
                return current.writableDatabase
            }
    }
}
