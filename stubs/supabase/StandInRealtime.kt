// Stand-in of the Supabase server for tests and the start, NOT the real service:
// Realtime subset (/realtime/v1/websocket): Phoenix-channel joins, heartbeats and postgres_changes INSERT events.
package com.landato.stubs.supabase

import io.ktor.server.routing.Route
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

internal object StandInRealtime {
    /** One websocket: outgoing queue and, per joined topic, its postgres_changes configs (with ids). */
    private class Conn {
        val out = Channel<String>(Channel.UNLIMITED)
        val topics = ConcurrentHashMap<String, List<JsonObject>>()
    }

    private val conns = ConcurrentHashMap.newKeySet<Conn>()
    private val nextId = AtomicLong(1000)

    fun Route.realtime() {
        webSocket("/realtime/v1/websocket") {
            val conn = Conn()
            conns += conn
            val pump = launch { for (m in conn.out) send(Frame.Text(m)) }
            try {
                for (frame in incoming) if (frame is Frame.Text) onMessage(conn, Json.parseToJsonElement(frame.readText()).jsonObject)
            } finally {
                conns -= conn
                conn.out.close()
                pump.cancel()
            }
        }
    }

    private fun message(topic: String, event: String, payload: JsonObject, ref: JsonElement?) = buildJsonObject {
        put("topic", topic); put("event", event); put("payload", payload); put("ref", ref ?: JsonNull)
    }.toString()

    private fun onMessage(conn: Conn, m: JsonObject) {
        val topic = text(m["topic"]) ?: return
        val ref = m["ref"]
        fun reply(response: JsonObject) = conn.out.trySend(message(topic, "phx_reply", buildJsonObject {
            put("status", "ok"); put("response", response)
        }, ref))
        when (text(m["event"])) {
            "heartbeat", "access_token" -> reply(JsonObject(emptyMap()))
            "phx_join" -> {
                val wanted = (m["payload"] as? JsonObject)?.get("config")?.jsonObject?.get("postgres_changes")?.jsonArray.orEmpty()
                val changes = wanted.map { JsonObject(it.jsonObject + ("id" to JsonPrimitive(nextId.incrementAndGet()))) }
                conn.topics[topic] = changes
                reply(buildJsonObject { put("postgres_changes", JsonArray(changes)) })
            }
            "phx_leave" -> { conn.topics.remove(topic); reply(JsonObject(emptyMap())) }
        }
    }

    /** Sends an INSERT postgres_changes event to every joined topic with a matching config. */
    fun notifyInsert(table: String, row: JsonObject) {
        val data = buildJsonObject {
            put("type", "INSERT"); put("table", table); put("schema", "public"); put("record", row)
            put("columns", JsonArray(row.map { (k, v) -> buildJsonObject { put("name", k); put("type", typeOf(v)) } }))
            put("commit_timestamp", Instant.now().toString()); put("errors", JsonNull)
        }
        for (conn in conns) for ((topic, changes) in conn.topics) {
            val ids = changes.filter { matches(it, table) }.map { it["id"]!! }
            if (ids.isNotEmpty()) conn.out.trySend(message(topic, "postgres_changes", buildJsonObject {
                put("data", data); put("ids", JsonArray(ids))
            }, null))
        }
    }

    /**
     * Only configs whose event is INSERT or * on schema public can match, and a config's filter
     * key is ignored, whereas Supabase Realtime delivers only the rows that pass the filter.
     */
    private fun matches(config: JsonObject, table: String) = text(config["event"]) in setOf("INSERT", "*") &&
        text(config["schema"]) == "public" && text(config["table"]).let { it == null || it == table }

    /**
     * Column types are guessed from each JSON value, so a null counts as text, while the real
     * service reports the table's declared column types.
     */
    private fun typeOf(v: JsonElement) = when {
        v is JsonNull || (v is JsonPrimitive && v.isString) -> "text"
        v !is JsonPrimitive -> "jsonb"
        else -> if (v.booleanOrNull != null) "bool" else "numeric"
    }
}
