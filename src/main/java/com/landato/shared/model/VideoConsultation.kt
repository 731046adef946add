package com.landato.shared.model

/** A follow-up question on a clip and the coach's answer, if any. */
data class FollowUp(val question: Message, val answer: Message?)

/** One sent clip with the coach's feedback on it and the follow-up thread under it. */
data class VideoConsultation(
    val clip: Message,
    val feedback: Message?,
    val followUps: List<FollowUp>,
) {
    val id: String get() = clip.id
    val followUpCount: Int get() = followUps.size
    val hasUnansweredFollowUp: Boolean get() = followUps.any { it.answer == null }

    /** A question may be asked once the coach has answered the clip and every earlier question. */
    val canAskFollowUp: Boolean get() = feedback != null && !hasUnansweredFollowUp

    companion object {
        /** Groups a conversation's messages (oldest first) into one consultation per clip. */
        fun group(messages: List<Message>): List<VideoConsultation> =
            messages.filter { it.messageType == MessageType.VIDEO_CLIP }.map { clip ->
                val replies = messages.filter { it.replyToMessageId == clip.id }
                VideoConsultation(
                    clip = clip,
                    feedback = replies.firstOrNull { it.messageType == MessageType.COACH_FEEDBACK },
                    followUps = replies.filter { it.messageType == MessageType.FOLLOW_UP_QUESTION }.map { question ->
                        FollowUp(
                            question,
                            messages.firstOrNull {
                                it.messageType == MessageType.FOLLOW_UP_ANSWER && it.replyToMessageId == question.id
                            },
                        )
                    },
                )
            }
    }
}
