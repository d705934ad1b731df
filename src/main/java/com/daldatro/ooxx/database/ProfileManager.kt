package com.daldatro.ooxx.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.daldatro.ooxx.Server
import com.daldatro.ooxx.preference.DataStore
import com.google.gson.JsonParser
import java.io.InputStream
import timber.log.Timber

/** The stored servers (profiles) in the Server table of [AppDatabase]. */
object ProfileManager {
    /**
     * The order is the cursor index order that toServer reads, so id is 0 and rx is 8. Reordering
     * or inserting a column means updating both.
     */
    private val columns =
        arrayOf("id", "name", "host", "remotePort", "password", "method", "city", "tx", "rx")

    /** All servers in id order, or null when the store can't be read. */
    fun getAllProfiles(): List<Server>? = try {
        queryAll(AppDatabase.db)
    } catch (e: SQLiteException) {
        Timber.e(e, "Can't read the servers")
        null
    }

    /** Inserts the server and sets its id; it becomes active when no stored server is. */
    fun createProfile(server: Server): Server {
        // The id is set before keepActive so that it can be the fallback.
        server.id = AppDatabase.db.insertOrThrow("Server", null, server.toValues())
        keepActive(server.id)
        return server
    }

    fun getProfile(id: Long): Server? =
        AppDatabase.db.query("Server", columns, "id = ?", arrayOf(id.toString()), null, null, null)
            .use { if (it.moveToFirst()) it.toServer() else null }

    /**
     * Stores the servers of each stream, a JSON array of servers. With [replace] the stored list
     * becomes exactly the new one; a new server with the host and port of a stored one takes over
     * that row, so its id (the active choice) and traffic totals stay. A malformed stream stores
     * nothing.
     */
    fun createProfilesFromJson(jsons: Sequence<InputStream>, replace: Boolean = false) {
        // toList parses every stream before the transaction begins. A stream that isn't a JSON
        // array throws here, before anything is written.
        val servers = jsons.flatMap { input ->
            input.bufferedReader().use { reader ->
                JsonParser.parseReader(reader).asJsonArray.map { Server().from(it.toString()) }
            }
        }.toList()
        val db = AppDatabase.db
        db.beginTransaction()
        try {
            // Each stored row can be claimed only once. A second new server with the same host and
            // port gets a row of its own.
            val old = if (replace) queryAll(db).associateBy { it.host to it.remotePort }.toMutableMap()
            else mutableMapOf()
            for (server in servers) {
                val kept = old.remove(server.host to server.remotePort)
                if (kept == null) {
                    server.id = db.insertOrThrow("Server", null, server.toValues())
                } else {
                    server.id = kept.id
                    db.update("Server", server.toValues(), "id = ?", arrayOf(kept.id.toString()))
                }
            }
            // These are rows that no new server claimed. Without replace the map is empty, so
            // nothing is deleted.
            for (gone in old.values) db.delete("Server", "id = ?", arrayOf(gone.id.toString()))
            db.setTransactionSuccessful()
        } finally {
            // Without setTransactionSuccessful this rolls back. An insert that throws midway
            // therefore leaves the old list whole.
            db.endTransaction()
        }
        // With an empty list the fallback is 0, so no server is active.
        keepActive(servers.firstOrNull()?.id ?: 0)
    }

    /** Adds a session's traffic to the server's stored totals. */
    fun addTraffic(id: Long, tx: Long, rx: Long) =
        AppDatabase.db.execSQL("UPDATE Server SET tx = tx + ?, rx = rx + ? WHERE id = ?", arrayOf(tx, rx, id))

    /** Keeps the active server if it is still stored, else makes [fallback] active. */
    private fun keepActive(fallback: Long) {
        // A row taken over keeps its id, so the active choice survives a replace.
        if (getProfile(DataStore.profileId) == null) DataStore.profileId = fallback
    }

    /**
     * Sorted by id, so an insert appears last. An empty table gives an empty list.
     */
    private fun queryAll(db: SQLiteDatabase): List<Server> =
        db.query("Server", columns, null, null, null, null, "id").use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.toServer() else null }.toList()
        }

    /** The fields of [columns] except id (and the traffic totals, which only addTraffic changes). */
    private fun Server.toValues() = ContentValues().apply {
        put("name", name)
        put("host", host)
        put("remotePort", remotePort)
        put("password", password)
        put("method", method)
        put("city", city)
    }

    /**
     * The indexes follow [columns].
     */
    private fun Cursor.toServer() = Server().apply {
        id = getLong(0)
        name = getString(1)
        host = getString(2)
        remotePort = getInt(3)
        password = getString(4)
        method = getString(5)
        city = getString(6)
        tx = getLong(7)
        rx = getLong(8)
    }
}
