/*
 * Sends a recorded follow-up question. It reads the audio file, uploads its bytes to storage, and
 * inserts a FOLLOW_UP_QUESTION row with the returned path into the messages table. It then deletes
 * the local file and calls onBack. Any exception is shown as a short toast, and the finally block
 * resets the sending flag with setSending(false).
 */
package com.landato.player.coaching

import android.content.Context
import android.widget.Toast
import com.landato.shared.model.MessageInsert
import com.landato.shared.model.MessageType
import com.landato.shared.supabase.AuthService
import com.landato.shared.supabase.StorageService
import com.landato.shared.supabase.SupabaseManager
import io.github.jan.supabase.postgrest.postgrest
import java.io.File
import java.util.UUID

internal suspend fun sendFollowUpAudio(
    authService: AuthService,
    supabase: SupabaseManager,
    storageService: StorageService,
    conversationId: String,
    clipId: String,
    outputFile: File?,
    durationSeconds: Int,
    context: Context,
    onBack: () -> Unit,
    setSending: (Boolean) -> Unit
) {
    try {
        // A missing user or file returns quietly; the finally block still clears the sending
        // flag.
        val userId = authService.currentUser.value?.id ?: return
        val audioFile = outputFile ?: return
        val audioBytes = audioFile.readBytes()

        // The upload must finish first, because the path it returns becomes the row's audioUrl.
        val storagePath = storageService.uploadAudio(audioBytes, conversationId)

        val insert = MessageInsert(
            id = UUID.randomUUID().toString(),
            conversationId = conversationId,
            senderId = userId,
            messageType = MessageType.FOLLOW_UP_QUESTION,
            audioUrl = storagePath,
            durationSeconds = durationSeconds.toDouble(),
            clipId = clipId
        )

        supabase.client.postgrest.from("messages").insert(listOf(insert))

        // The file is deleted only after the insert succeeds, so a failed upload or insert leaves
        // the recording on disk.
        audioFile.delete()
        onBack()
    } catch (e: Exception) {
        Toast.makeText(context, e.message ?: "Error", Toast.LENGTH_SHORT).show()
    } finally {
        setSending(false)
    }
}
