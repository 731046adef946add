// Stand-in of the Supabase server for tests and the start, NOT the real service:
// an in-memory subset of PostgREST, GoTrue, Storage and Realtime served by Ktor CIO on localhost.
package com.landato.stubs.supabase

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

object SupabaseStandIn {
    const val PORT = 54321

    internal val lock = Any()
    private var server: EmbeddedServer<*, *>? = null
    private val tables = LinkedHashMap<String, MutableList<JsonObject>>()
    internal val filesDir: File = Files.createTempDirectory("supabase-standin").toFile().apply { Runtime.getRuntime().addShutdownHook(Thread { deleteRecursively() }) }
    private var lastMillis = 0L
    private val isoMillis = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    private val defaults: Map<String, Map<String, JsonElement>> = mapOf(
        "messages" to mapOf("is_read" to JsonPrimitive(false)),
        "payments" to mapOf("status" to JsonPrimitive("pending")),
        "profiles" to mapOf(
            "is_active" to JsonPrimitive(true), "rating" to JsonPrimitive(0),
            "review_count" to JsonPrimitive(0), "specialties" to JsonArray(emptyList()),
        ),
    )

    /** Starts the server once (later calls do nothing). */
    fun start(port: Int = PORT) {
        synchronized(lock) {
            if (server != null) return
            // Another test run on this machine may hold the port: wait for it to end.
            for (attempt in 1..1200) {
                if (runCatching { java.net.ServerSocket(port).close() }.isSuccess) break
                Thread.sleep(1000)
            }
            server = embeddedServer(CIO, port = port, host = "0.0.0.0") {
                install(WebSockets)
                routing {
                    with(StandInRest) { rest() }
                    with(StandInAuth) { auth() }
                    with(StandInStorage) { storage() }
                    with(StandInRealtime) { realtime() }
                }
            }.start(wait = false)
        }
    }

    /** Stops the server, so that calls to it fail until the next [start]; the data stays. */
    fun stop() = synchronized(lock) {
        server?.stop(0, 1000)
        server = null
    }

    /** Clears tables, users, sessions and stored files; the server keeps running. */
    fun reset() = synchronized(lock) {
        tables.clear()
        StandInAuth.clear()
        StandInStorage.clear()
    }

    fun insert(table: String, row: JsonObject): JsonObject =
        synchronized(lock) { store(table, row) }.also { StandInRealtime.notifyInsert(table, it) }

    fun rows(table: String): List<JsonObject> = synchronized(lock) { table(table).toList() }

    fun update(table: String, id: String, patch: JsonObject) = synchronized(lock) {
        val list = table(table)
        val i = list.indexOfFirst { text(it["id"]) == id }
        require(i >= 0) { "no row $id in $table" }
        list[i] = JsonObject(list[i] + patch)
    }

    fun createUser(email: String, password: String): String = StandInAuth.createUser(email, password, JsonObject(emptyMap())).id

    fun putFile(bucket: String, path: String, bytes: ByteArray) = StandInStorage.put(bucket, path, bytes)

    fun file(bucket: String, path: String): ByteArray? = StandInStorage.get(bucket, path)

    // ---- shared by the services (callers hold `lock` where noted) ----

    /** The table's rows, created empty on first use. Caller holds [lock]. */
    internal fun table(name: String) = tables.getOrPut(name) { mutableListOf() }

    /** Applies the defaults and appends the row. Caller holds [lock]; caller notifies realtime. */
    internal fun store(table: String, row: JsonObject): JsonObject {
        val m = LinkedHashMap<String, JsonElement>(row)
        m.getOrPut("id") { JsonPrimitive(UUID.randomUUID().toString()) }
        val created = m.getOrPut("created_at") { JsonPrimitive(now()) }
        defaults[table]?.forEach { (k, v) -> m.getOrPut(k) { v } }
        if (table == "conversations") m.getOrPut("updated_at") { created }
        return JsonObject(m).also { table(table) += it }
    }

    /** ISO-8601 UTC with milliseconds, strictly increasing. */
    internal fun now(): String = synchronized(lock) {
        lastMillis = maxOf(System.currentTimeMillis(), lastMillis + 1)
        isoMillis.format(Instant.ofEpochMilli(lastMillis))
    }
}

/** A JSON value as text (strings unquoted); null for absent / JSON null. */
internal fun text(e: JsonElement?): String? = when (e) {
    null, JsonNull -> null
    is JsonPrimitive -> e.content
    else -> e.toString()
}

/** An error answer: status and JSON body. */
internal class Fail(val status: Int, val body: JsonObject) : Exception(body.toString())

internal fun pgFail(status: Int, code: String, message: String): Nothing = throw Fail(status, buildJsonObject {
    put("code", code); put("message", message); put("details", null as String?); put("hint", null as String?)
})

internal suspend fun ApplicationCall.jsonBody(): JsonElement =
    try { Json.parseToJsonElement(receiveText()) } catch (e: Exception) { pgFail(400, "PGRST102", "Empty or invalid json") }

internal suspend fun ApplicationCall.respondJson(body: JsonElement, status: Int = 200) =
    respondText(body.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(status))

/** Registers a handler that answers a [Fail] with its JSON. */
internal fun Route.on(method: HttpMethod, path: String, body: suspend ApplicationCall.() -> Unit) {
    route(path, method) {
        handle {
            try { call.body() } catch (f: Fail) { call.respondJson(f.body, f.status) }
        }
    }
}
