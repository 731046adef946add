package com.landato.shared.supabase

import android.content.Context
import com.landato.shared.R
import com.russhwolf.settings.SharedPreferencesSettings
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.SettingsCodeVerifierCache
import io.github.jan.supabase.auth.SettingsSessionManager
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.storage.Storage
import io.github.jan.supabase.storage.resumable.SettingsResumableCache
import io.ktor.client.engine.okhttp.OkHttp

/**
 * Holds the one Supabase client of the app. The project URL and key are settings
 * (`supabase_url`, `supabase_anon_key`); the session and the upload cache are kept in the app's
 * SharedPreferences.
 */
class SupabaseManager(context: Context) {
    private val settings = SharedPreferencesSettings(
        context.getSharedPreferences("supabase", Context.MODE_PRIVATE)
    )

    val client: SupabaseClient = createSupabaseClient(
        supabaseUrl = context.getString(R.string.supabase_url),
        supabaseKey = context.getString(R.string.supabase_anon_key),
    ) {
        httpEngine = OkHttp.create()
        install(Postgrest)
        install(Auth) {
            sessionManager = SettingsSessionManager(settings)
            codeVerifierCache = SettingsCodeVerifierCache(settings)
        }
        install(Storage) {
            resumable { cache = SettingsResumableCache(settings) }
        }
        install(Realtime)
    }
}
