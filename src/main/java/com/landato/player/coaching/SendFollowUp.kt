/*
 * Inserts the typed text as one follow-up question row in the messages table, then leaves the
 * screen through onBack. On failure it shows a short toast instead, and in every outcome it clears
 * sending so the caller's button leaves its sending state.
 */
package com.landato.player.coaching

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.landato.shared.model.MessageInsert
import com.landato.shared.model.MessageType
import com.landato.shared.supabase.AuthService
import com.landato.shared.supabase.SupabaseManager

import io.github.jan.supabase.postgrest.postgrest

import java.util.UUID

internal suspend fun sendFollowUp(
    authService: AuthService,
    conversationId: String,
    clipId: String,
    supabase: SupabaseManager,
    onBack: () -> Unit,
    context: Context,
    text: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    try {
        // With no signed-in user, nothing is sent and onBack is skipped; finally still clears
        // sending.
        val myId = authService.currentUser.value?.id ?: return
        val msg = MessageInsert(
            id = UUID.randomUUID().toString(),
            conversationId = conversationId,
            senderId = myId,
            messageType = MessageType.FOLLOW_UP_QUESTION,
            clipId = clipId,
            body = text.value,
        )
        supabase.client.postgrest.from("messages").insert(listOf(msg))
        // onBack runs only after the insert returns without throwing, so the screen stays open
        // when sending fails.
        onBack()
    } catch (e: Exception) {
        // Uses a generic text when the exception has no message.
        Toast.makeText(context, e.message ?: "Error", Toast.LENGTH_SHORT).show()
    } finally {
        sending.value = false
    }
}
