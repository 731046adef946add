package com.landato.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One row of the `get_conversations_with_preview` RPC. */
@Serializable
data class ConversationPreview(
    @SerialName("conversation_id") val conversationId: String,
    @SerialName("other_user_id") val otherUserId: String,
    @SerialName("other_display_name") val otherDisplayName: String? = null,
    @SerialName("other_role") val otherRole: String? = null,
    @SerialName("last_message_type") val lastMessageType: String? = null,
    @SerialName("conversation_updated_at") val conversationUpdatedAt: String? = null,
)
