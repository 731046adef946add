/*
 * Serializable shapes for the messages table. Message is the shape used when reading rows,
 * MessageInsert is the shape used when writing them, and MessageType maps each kind to its stored
 * string.
 */
package com.landato.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MessageType {
    /**
     * These SerialName strings are the values stored in message_type. With the default decoder, an
     * unknown value fails decoding of the whole message.
     */
    @SerialName("video_clip") VIDEO_CLIP,
    @SerialName("coach_feedback") COACH_FEEDBACK,
    @SerialName("follow_up_question") FOLLOW_UP_QUESTION,
    /**
     * Several MessageInsert property names differ from their columns: clipId maps to
     * reply_to_message_id, audioUrl to audio_storage_path, and durationSeconds to
     * audio_duration_seconds. The insert shape has no is_read or created_at fields.
     */
    @SerialName("follow_up_answer") FOLLOW_UP_ANSWER,
}

/** A row of `messages`. Feedback and follow-up questions reply to a clip, answers to their question. */
@Serializable
data class Message(
    val id: String,
    @SerialName("conversation_id") val conversationId: String,
    @SerialName("sender_id") val senderId: String,
    @SerialName("message_type") val messageType: MessageType,
    @SerialName("reply_to_message_id") val replyToMessageId: String? = null,
    @SerialName("video_storage_path") val videoStoragePath: String? = null,
    @SerialName("thumbnail_storage_path") val thumbnailStoragePath: String? = null,
    @SerialName("audio_storage_path") val audioStoragePath: String? = null,
    @SerialName("audio_duration_seconds") val audioDurationSeconds: Double? = null,
    @SerialName("player_notes") val playerNotes: String? = null,
    @SerialName("stroke_focus") val strokeFocus: String? = null,
    val body: String? = null,
    @SerialName("is_read") val isRead: Boolean = false,
    @SerialName("created_at") val createdAt: String? = null,
)

/** The columns the app writes when it inserts a message. */
@Serializable
data class MessageInsert(
    val id: String,
    @SerialName("conversation_id") val conversationId: String,
    @SerialName("sender_id") val senderId: String,
    @SerialName("message_type") val messageType: MessageType,
    @SerialName("reply_to_message_id") val clipId: String? = null,
    val body: String? = null,
    @SerialName("audio_storage_path") val audioUrl: String? = null,
    @SerialName("audio_duration_seconds") val durationSeconds: Double? = null,
    @SerialName("video_storage_path") val videoStoragePath: String? = null,
    @SerialName("thumbnail_storage_path") val thumbnailStoragePath: String? = null,
    @SerialName("player_notes") val playerNotes: String? = null,
    @SerialName("stroke_focus") val strokeFocus: String? = null,
)
