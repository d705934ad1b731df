package com.daldatro.ooxx

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** A stored server (profile): where and how to connect, its label and its traffic totals. */
class Server {
    var id: Long = 0
    var name: String? = null
    var host: String = ""
    var remotePort: Int = 8388
    var password: String = ""
    var method: String = "aes-256-gcm"
    var city: String? = null
    var tx: Long = 0
    var rx: Long = 0

    /**
     * Fills this from one server's JSON object, or from the first element of an array of them.
     * Absent keys keep the defaults.
     */
    fun from(json: String): Server {
        val element = JsonParser.parseString(json)
        val obj = if (element.isJsonArray) element.asJsonArray[0].asJsonObject else element.asJsonObject
        obj.value("server")?.let { host = it.asString }
        obj.value("server_port")?.let { remotePort = it.asInt }
        obj.value("password")?.let { password = it.asString }
        obj.value("method")?.let { method = it.asString }
        obj.value("remarks")?.let { name = it.asString }
        obj.value("city")?.let { city = it.asString }
        return this
    }

    val formattedName: String
        get() = name?.takeIf { it.isNotBlank() } ?: city?.takeIf { it.isNotBlank() } ?: "$host:$remotePort"

    private fun JsonObject.value(key: String): JsonElement? = get(key)?.takeUnless { it.isJsonNull }
}
