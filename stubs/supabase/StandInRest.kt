// Stand-in of the Supabase server for tests and the start, NOT the real service:
// PostgREST subset (/rest/v1) over the in-memory tables of SupabaseStandIn.
package com.landato.stubs.supabase

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import java.time.OffsetDateTime

internal object StandInRest {
    private val notFilters = setOf("select", "order", "limit", "columns")

    fun Route.rest() {
        on(HttpMethod.Get, "/rest/v1/{table}") { select() }
        on(HttpMethod.Post, "/rest/v1/{table}") { insert() }
        on(HttpMethod.Patch, "/rest/v1/{table}") { update() }
        on(HttpMethod.Post, "/rest/v1/rpc/{fn}") { rpc() }
    }

    private val ApplicationCall.table get() = parameters["table"]!!
    private val ApplicationCall.q get() = request.queryParameters
    private val ApplicationCall.prefer
        get() = request.headers.getAll("Prefer").orEmpty().flatMap { it.split(',') }.map { it.trim() }

    private suspend fun ApplicationCall.select() {
        // A table name never used before yields an empty list here, where PostgREST answers an
        // error for a relation that is not in its schema cache.
        val found = synchronized(SupabaseStandIn.lock) { SupabaseStandIn.table(table).filter { matchesAll(it, q) } }
        val page = ordered(found, q["order"]).take(q["limit"]?.toInt() ?: Int.MAX_VALUE)
        respondJson(JsonArray(page.map { project(it, q["select"]) }))
    }

    private suspend fun ApplicationCall.insert() {
        val items = when (val body = jsonBody()) {
            is JsonArray -> body.map { it as? JsonObject ?: pgFail(400, "PGRST102", "Expected objects") }
            is JsonObject -> listOf(body)
            else -> pgFail(400, "PGRST102", "Expected an object or an array")
        }
        val upsert = "resolution=merge-duplicates" in prefer
        val inserted = mutableListOf<JsonObject>()
        val result = synchronized(SupabaseStandIn.lock) {
            val list = SupabaseStandIn.table(table)
            items.map { item ->
                val i = if (upsert && item["id"] != null) list.indexOfFirst { it["id"] == item["id"] } else -1
                if (i < 0) SupabaseStandIn.store(table, item).also { inserted += it }
                else JsonObject(list[i] + item).also { list[i] = it }
            }
        }
        inserted.forEach { StandInRealtime.notifyInsert(table, it) }
        returning(result, 201)
    }

    private suspend fun ApplicationCall.update() {
        val patch = jsonBody() as? JsonObject ?: pgFail(400, "PGRST102", "Expected an object")
        val updated = synchronized(SupabaseStandIn.lock) {
            val list = SupabaseStandIn.table(table)
            list.indices.filter { matchesAll(list[it], q) }.map { i -> JsonObject(list[i] + patch).also { list[i] = it } }
        }
        returning(updated, 200)
    }

    private suspend fun ApplicationCall.returning(rows: List<JsonObject>, status: Int) {
        if ("return=representation" in prefer) respondJson(JsonArray(rows.map { project(it, q["select"]) }), status)
        else respond(if (status == 201) HttpStatusCode.Created else HttpStatusCode.NoContent)
    }

    private suspend fun ApplicationCall.rpc() {
        val fn = parameters["fn"]!!
        fun missing(): Nothing = pgFail(404, "PGRST202", "Could not find the function public.$fn with the given parameters in the schema cache")
        if (fn != "get_conversations_with_preview") missing()
        val uid = text((jsonBody() as? JsonObject)?.get("user_id")) ?: missing()
        val out = synchronized(SupabaseStandIn.lock) {
            val profiles = SupabaseStandIn.table("profiles")
            val messages = SupabaseStandIn.table("messages")
            SupabaseStandIn.table("conversations")
                .filter { text(it["player_id"]) == uid || text(it["coach_id"]) == uid }
                .map { c ->
                    val other = if (text(c["player_id"]) == uid) c["coach_id"] else c["player_id"]
                    val profile = profiles.firstOrNull { text(it["id"]) == text(other) }
                    val last = messages.filter { text(it["conversation_id"]) == text(c["id"]) }
                        .sortedWith(compareBy(nullsFirst()) { instant(it["created_at"]) }).lastOrNull()
                    val updated = listOfNotNull(c["updated_at"], last?.get("created_at"))
                        .filter { instant(it) != null }.maxByOrNull { instant(it)!! } ?: JsonNull
                    buildJsonObject {
                        put("conversation_id", c["id"] ?: JsonNull)
                        put("other_user_id", other ?: JsonNull)
                        put("other_display_name", profile?.get("display_name") ?: JsonNull)
                        put("other_role", profile?.get("role") ?: JsonNull)
                        put("last_message_type", last?.get("message_type") ?: JsonNull)
                        put("conversation_updated_at", updated)
                    }
                }
        }
        respondJson(JsonArray(out.sortedWith(compareByDescending(nullsLast()) { instant(it["conversation_updated_at"]) })))
    }

    private fun instant(e: JsonElement?) = text(e)?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }

    private fun matchesAll(row: JsonObject, q: Parameters) =
        q.names().filter { it !in notFilters }.all { col -> q.getAll(col)!!.all { matches(row, col, it) } }

    /** `eq.v` / `neq.v`, compared with the cell's content as text; a null cell matches neither. */
    private fun matches(row: JsonObject, col: String, expr: String): Boolean {
        val value = expr.substringAfter('.')
        val cell = text(row[col])
        return when (expr.substringBefore('.')) {
            "eq" -> cell != null && cell == value
            "neq" -> cell != null && cell != value
            else -> pgFail(400, "PGRST100", "Filter '$col=$expr' is not supported by the stand-in")
        }
    }

    private fun ordered(rows: List<JsonObject>, spec: String?): List<JsonObject> {
        if (spec.isNullOrBlank()) return rows
        val cmp = spec.split(',').map { term ->
            val parts = term.trim().split('.')
            val desc = "desc" in parts
            val nullsFirst = if ("nullsfirst" in parts) true else if ("nullslast" in parts) false else desc
            Comparator<JsonObject> { a, b ->
                val x = a[parts[0]]?.takeUnless { it is JsonNull }
                val y = b[parts[0]]?.takeUnless { it is JsonNull }
                when {
                    x == null || y == null -> if (x == y) 0 else if ((x == null) == nullsFirst) -1 else 1
                    else -> compareCells(x, y).let { if (desc) -it else it }
                }
            }
        }.reduce { a, b -> a.then(b) }
        return rows.sortedWith(cmp)
    }

    private fun compareCells(x: JsonElement, y: JsonElement): Int {
        val dx = (x as? JsonPrimitive)?.takeUnless { it.isString }?.doubleOrNull
        val dy = (y as? JsonPrimitive)?.takeUnless { it.isString }?.doubleOrNull
        return if (dx != null && dy != null) dx.compareTo(dy) else text(x)!!.compareTo(text(y)!!)
    }

    private fun project(row: JsonObject, select: String?): JsonObject {
        // Select items are taken as literal column names, so aliases, casts and embedded resources
        // are not resolved as PostgREST would, and an unknown column gives null instead of an
        // error.
        val cols = select?.filterNot { it.isWhitespace() }?.split(',')?.filter { it.isNotEmpty() }
        if (cols == null || "*" in cols) return row
        return JsonObject(cols.associateWith { row[it] ?: JsonNull })
    }
}
