/*
 * Checks that VideoConsultation.group turns a flat list of messages into one consultation per
 * video clip. Coach feedback and follow-up questions are attached by their reply-to ids, and each
 * answer is paired with its question. The test then checks whether a further follow-up may be
 * asked.
 */
package com.landato.player.coaching

import com.landato.shared.model.Message
import com.landato.shared.model.MessageType
import com.landato.shared.model.MessageType.COACH_FEEDBACK
import com.landato.shared.model.MessageType.FOLLOW_UP_ANSWER
import com.landato.shared.model.MessageType.FOLLOW_UP_QUESTION
import com.landato.shared.model.MessageType.VIDEO_CLIP
import com.landato.shared.model.VideoConsultation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VideoConsultationTest {
    /**
     * All messages share one conversation and sender, so only the id, type and reply target differ
     * between cases.
     */
    private fun m(id: String, type: MessageType, replyTo: String? = null) =
        Message(id = id, conversationId = "c", senderId = "s", messageType = type, replyToMessageId = replyTo)

    @Test fun groupsRepliesUnderTheirClip() {
        // The destructuring expects the consultations in clip order (clip1, clip2, clip3). a2
        // replies to q2, not to the clip, yet it must still land under clip2 as the answer to q2.
        val (waiting, answered, asking) = VideoConsultation.group(listOf(
            m("clip1", VIDEO_CLIP),
            m("clip2", VIDEO_CLIP),
            m("fb2", COACH_FEEDBACK, "clip2"),
            m("q2", FOLLOW_UP_QUESTION, "clip2"),
            m("a2", FOLLOW_UP_ANSWER, "q2"),
            m("clip3", VIDEO_CLIP),
            m("fb3", COACH_FEEDBACK, "clip3"),
            m("q3", FOLLOW_UP_QUESTION, "clip3"),
        ))
        // No feedback yet: nothing to follow up on.
        assertNull(waiting.feedback)
        assertFalse(waiting.canAskFollowUp)
        assertEquals(0, waiting.followUpCount)
        // Feedback and every question answered: another question may be asked.
        assertEquals("fb2", answered.feedback?.id)
        assertEquals(listOf("q2" to "a2"), answered.followUps.map { it.question.id to it.answer?.id })
        assertTrue(answered.canAskFollowUp)
        // A question still open: no further one until it is answered.
        assertTrue(asking.hasUnansweredFollowUp)
        assertFalse(asking.canAskFollowUp)
        // The consultation takes its id from the clip message it groups around.
        assertEquals("clip3", asking.id)
    }
}
