/*
 * Per-conversation message cache, kept as raw JSON files under filesDir.
 */
package com.landato.shared.cache

import android.content.Context
import com.landato.shared.model.Message
import java.io.File
import kotlinx.serialization.json.Json

/** Keeps the last fetched messages of each conversation on the device, to show before a fetch. */
class MessageCacheService(context: Context) {
    private val dir = File(context.filesDir, "message_cache")
    /**
     * Lets a raw server response with extra columns still decode into Message.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun cachedMessages(conversationId: String): List<Message>? {
        val file = File(dir, "$conversationId.json")
        if (!file.exists()) return null
        // An unreadable file or one that does not match the schema returns null, the same as
        // having no cache.
        return try {
            json.decodeFromString<List<Message>>(file.readText())
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Stores the text unchecked; it is validated only later, when read.
     */
    fun cacheRawResponse(json: String, conversationId: String) {
        dir.mkdirs()
        File(dir, "$conversationId.json").writeText(json)
    }
}
