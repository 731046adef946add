// Stand-in of the Supabase server for tests and the start, NOT the real service:
// Storage subset (/storage/v1); objects are real files under a temp folder, buckets are implicit.
package com.landato.stubs.supabase

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.defaultForFilePath
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.util.UUID

internal object StandInStorage {
    /**
     * Tokens are random UUIDs kept in memory that never expire, unlike Supabase Storage, whose
     * signed URLs carry a signed token that expires after the requested time.
     */
    private val signed = HashMap<String, String>() // token -> "bucket/path"

    fun clear() = synchronized(SupabaseStandIn.lock) {
        signed.clear()
        SupabaseStandIn.filesDir.listFiles()?.forEach { it.deleteRecursively() }
    }

    private fun fileOf(bucket: String, path: String) = File(SupabaseStandIn.filesDir, "$bucket/$path")

    fun put(bucket: String, path: String, bytes: ByteArray) = synchronized(SupabaseStandIn.lock) {
        fileOf(bucket, path).apply { parentFile.mkdirs() }.writeBytes(bytes)
    }

    fun get(bucket: String, path: String): ByteArray? = synchronized(SupabaseStandIn.lock) {
        fileOf(bucket, path).takeIf { it.isFile }?.readBytes()
    }

    fun Route.storage() {
        val obj = "/storage/v1/object"
        on(HttpMethod.Post, "$obj/{bucket}/{path...}") { upload() }
        on(HttpMethod.Put, "$obj/{bucket}/{path...}") { upload() }
        on(HttpMethod.Post, "$obj/sign/{bucket}/{path...}") {
            if (get(bucket, path) == null) notFound()
            val token = UUID.randomUUID().toString()
            synchronized(SupabaseStandIn.lock) { signed[token] = "$bucket/$path" }
            respondJson(buildJsonObject { put("signedURL", "/object/sign/$bucket/$path?token=$token") })
        }
        on(HttpMethod.Get, "$obj/sign/{bucket}/{path...}") {
            val key = synchronized(SupabaseStandIn.lock) { signed[request.queryParameters["token"]] }
            if (key != "$bucket/$path") storageFail(400, 400, "InvalidSignature", "Invalid signature or token")
            download()
        }
        // The public, authenticated and plain download routes all serve the file without checking
        // the bucket or the caller, whereas Supabase Storage enforces bucket privacy and access
        // policies.
        on(HttpMethod.Get, "$obj/public/{bucket}/{path...}") { download() }
        on(HttpMethod.Get, "$obj/authenticated/{bucket}/{path...}") { download() }
        on(HttpMethod.Get, "$obj/{bucket}/{path...}") { download() }
    }

    private val ApplicationCall.bucket get() = parameters["bucket"]!!
    private val ApplicationCall.path get() = parameters.getAll("path").orEmpty().joinToString("/")

    private suspend fun ApplicationCall.upload() {
        val bytes = receive<ByteArray>()
        synchronized(SupabaseStandIn.lock) {
            if (get(bucket, path) != null && request.headers["x-upsert"] != "true")
                storageFail(400, 409, "Duplicate", "The resource already exists")
            put(bucket, path, bytes)
        }
        respondJson(buildJsonObject { put("Key", "$bucket/$path"); put("Id", UUID.randomUUID().toString()) })
    }

    private suspend fun ApplicationCall.download() {
        val bytes = get(bucket, path) ?: notFound()
        respondBytes(bytes, ContentType.defaultForFilePath(path), HttpStatusCode.OK)
    }

    private fun notFound(): Nothing = storageFail(404, 404, "not_found", "Object not found")

    /** Storage-style error; supabase-kt reads `statusCode`, `error`, `message`. */
    private fun storageFail(status: Int, code: Int, error: String, message: String): Nothing =
        throw Fail(status, buildJsonObject { put("statusCode", code); put("error", error); put("message", message) })
}
