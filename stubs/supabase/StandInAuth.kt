// Stand-in of the Supabase server for tests and the start, NOT the real service:
// GoTrue subset (/auth/v1) with users and sessions in memory; every sign-up is auto-confirmed.
package com.landato.stubs.supabase

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.util.Base64
import java.util.UUID

internal object StandInAuth {
    class User(val id: String, val email: String, val password: String, val meta: JsonObject, val createdAt: String)
    private class Session(val user: User, val access: String, val refresh: String)

    private const val TTL = 3600L
    private val users = LinkedHashMap<String, User>() // by email
    private val byAccess = HashMap<String, Session>()
    private val byRefresh = HashMap<String, Session>()

    fun clear() = synchronized(SupabaseStandIn.lock) { users.clear(); byAccess.clear(); byRefresh.clear() }

    fun createUser(email: String, password: String, meta: JsonObject): User = synchronized(SupabaseStandIn.lock) {
        if (email in users) fail(422, "user_already_exists", "User already registered")
        User(UUID.randomUUID().toString(), email, password, meta, SupabaseStandIn.now()).also { users[email] = it }
    }

    fun Route.auth() {
        on(HttpMethod.Post, "/auth/v1/signup") {
            val body = jsonBody() as? JsonObject ?: JsonObject(emptyMap())
            val (email, password) = text(body["email"]) to text(body["password"])
            // Unlike GoTrue, no email format or minimum password length is checked.
            if (email == null || password == null) fail(400, "validation_failed", "Email and password are required")
            respondJson(session(createUser(email, password, body["data"] as? JsonObject ?: JsonObject(emptyMap()))))
        }
        on(HttpMethod.Post, "/auth/v1/token") {
            val body = jsonBody() as? JsonObject ?: JsonObject(emptyMap())
            val user = synchronized(SupabaseStandIn.lock) {
                when (request.queryParameters["grant_type"]) {
                    "password" -> users[text(body["email"])]?.takeIf { it.password == text(body["password"]) }
                        ?: fail(400, "invalid_credentials", "Invalid login credentials")
                    "refresh_token" -> byRefresh.remove(text(body["refresh_token"]))?.user
                        ?: fail(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                    else -> fail(400, "unsupported_grant_type", "Unsupported grant type")
                }
            }
            respondJson(session(user))
        }
        on(HttpMethod.Get, "/auth/v1/user") { respondJson(userJson(current().user)) }
        on(HttpMethod.Post, "/auth/v1/logout") {
            val s = current()
            // Only the calling session is ended, whereas GoTrue's logout by default (global scope)
            // ends every session of the user.
            synchronized(SupabaseStandIn.lock) { byAccess.remove(s.access); byRefresh.remove(s.refresh) }
            respond(HttpStatusCode.NoContent)
        }
    }

    private fun ApplicationCall.current(): Session {
        val token = request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")?.trim()
        // The token's exp is never checked, so an expired access token keeps working here, whereas
        // GoTrue rejects expired JWTs.
        return synchronized(SupabaseStandIn.lock) { byAccess[token] } ?: fail(401, "bad_jwt", "invalid JWT: unable to parse or verify signature")
    }

    private fun session(user: User): JsonObject {
        val now = System.currentTimeMillis() / 1000
        val s = Session(user, accessToken(user, now + TTL), UUID.randomUUID().toString().replace("-", ""))
        synchronized(SupabaseStandIn.lock) { byAccess[s.access] = s; byRefresh[s.refresh] = s }
        return buildJsonObject {
            put("access_token", s.access); put("token_type", "bearer"); put("expires_in", TTL)
            put("expires_at", now + TTL); put("refresh_token", s.refresh); put("user", userJson(user))
        }
    }

    /** Unsigned JWT-shaped token (realtime-kt reads `exp`); its ASCII payload has no `>?~`, so base64url == base64. */
    private fun accessToken(user: User, exp: Long): String {
        fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())
        val payload = buildJsonObject {
            put("sub", user.id); put("aud", "authenticated"); put("role", "authenticated")
            put("exp", exp); put("session_id", UUID.randomUUID().toString())
        }
        return b64("""{"alg":"none","typ":"JWT"}""") + "." + b64(payload.toString()) + ".standin"
    }

    private fun userJson(u: User) = buildJsonObject {
        put("id", u.id); put("aud", "authenticated"); put("role", "authenticated"); put("email", u.email)
        put("phone", ""); put("email_confirmed_at", u.createdAt); put("confirmed_at", u.createdAt)
        putJsonObject("app_metadata") { put("provider", "email"); putJsonArray("providers") { add("email") } }
        put("user_metadata", u.meta); putJsonArray("identities") {}
        put("created_at", u.createdAt); put("updated_at", u.createdAt)
    }

    /** GoTrue-style error: supabase-kt reads `error_code` and `msg` and throws AuthRestException. */
    private fun fail(status: Int, code: String, msg: String): Nothing = throw Fail(status, buildJsonObject {
        put("code", status); put("error_code", code); put("msg", msg)
    })
}
