/*
 * This suspending extension on MainActivity parses a JSON array of server entries and keeps those
 * whose tag matches the optional requiredTag. It then checks each kept entry with
 * isServerReachable, one after another in array order. Entries that pass are serialized again and
 * handed to ProfileManager.createProfilesFromJson with replace set. Every failure is logged
 * through Timber rather than thrown to the caller.
 */
package com.daldatro.ooxx

import com.daldatro.ooxx.database.ProfileManager
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.ByteArrayInputStream
import timber.log.Timber

// 验证服务器是否可达的函数
suspend fun MainActivity.useFilterJsonFromString(jsonString: String, requiredTag: String?) {
    // For an empty string, only a log line is written and ProfileManager is never called.
    if (jsonString.isNotEmpty()) {
        try {
            // Input must be a JSON array of objects; an element without "server" or "server_port"
            // is skipped.
            val jsonArray = JsonParser.parseString(jsonString).asJsonArray
            // A top-level value that is not an array makes asJsonArray throw, as does any element
            // that is not an object. The catch below then stops the whole pass, not just that
            // element.
            val reachableServers = com.google.gson.JsonArray()  // 用于存储可达的服务器

            // 遍历每个服务器配置
            jsonArray.forEach { element ->
                val obj = element.asJsonObject
                val serverAddress = obj.get("server")?.asString ?: return@forEach
                val serverPort = obj.get("server_port")?.asInt ?: return@forEach
                // The tag is optional. A null requiredTag accepts every entry, but a non-null one
                // never matches an entry that has no tag.
                val tag = obj.get("tag")?.asString

                // 检查 URL 的 tag 值是否与 requiredTag 匹配
                if (requiredTag == null || requiredTag == tag) {
                    // 调用 isServerReachable 验证服务器 IP 和端口是否可达
                    val isReachable = isServerReachable(serverAddress, serverPort)

                    // For example, with three entries of which two match the tag and only one
                    // answers, the result array holds that single object.
                    if (isReachable) {
                        Timber.i("Server $serverAddress:$serverPort with tag $tag is reachable.")
                        reachableServers.add(obj)  // 仅当服务器可达时，才添加到临时JSON数组
                    } else {
                        Timber.e("Server $serverAddress:$serverPort with tag $tag is not reachable.")
                    }
                } else {
                    Timber.i("Server $serverAddress:$serverPort does not match the required tag $requiredTag.")
                }
            }

            // 序列化临时JSON数组为字符串
            if (reachableServers.size() > 0) {
                val reachableJsonString = Gson().toJson(reachableServers)

                // 使用 ProfileManager 处理通过的服务器
                val inputStream = ByteArrayInputStream(reachableJsonString.toByteArray())
                // The JSON is turned back into bytes so that it can be passed as a single input
                // stream in a one-element sequence.
                ProfileManager.createProfilesFromJson(sequenceOf(inputStream), replace = true)

            } else {
                Timber.e("No reachable servers found with the required tag $requiredTag.")
            }

        } catch (e: Exception) {
            // 捕获并记录异常，避免应用崩溃
            Timber.e(e, "Error processing JSON from string")
        }
    } else {
        Timber.e("JSON string is empty.")
    }
}
