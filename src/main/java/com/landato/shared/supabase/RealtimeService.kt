package com.landato.shared.supabase

import android.util.Log
import com.landato.shared.model.Message
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.decodeRecord
import io.github.jan.supabase.realtime.postgresChangeFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn

/** Messages inserted anywhere the signed-in user may see, as they arrive. */
class RealtimeService(private val supabase: SupabaseManager) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** One channel, joined when the first collector arrives and kept for the app's lifetime. */
    val newMessages: SharedFlow<Message> = flow {
        val channel = supabase.client.channel("messages")
        val inserts = channel.postgresChangeFlow<PostgresAction.Insert>(schema = "public") {
            table = "messages"
        }
        channel.subscribe()
        emitAll(inserts.map { it.decodeRecord<Message>() })
    }.catch { Log.w("RealtimeService", "message stream ended", it) }
        .shareIn(scope, SharingStarted.Lazily)
}
