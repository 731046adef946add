/*
 * Covers the player's Coaching tab: the conversation list, one conversation's thread of
 * consultations, and follow-up questions typed or recorded. Each test starts from seed, which adds
 * a signed-in player, two coaches and their conversations, messages and stored files. The tests
 * then open the app and check both the screen and the rows and files the app writes. Live updates
 * are tested by waiting for a subscribed realtime channel before a message is inserted.
 */
package com.landato.player.coaching

import android.Manifest
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.landato.player.AppTest
import com.landato.shared.cache.MessageCacheService
import com.landato.shared.supabase.SupabaseManager
import com.landato.stubs.supabase.SupabaseStandIn
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A player with two conversations: Alice (free) answered a clip with voice feedback and one
 * follow-up; Bob (paid, no credits left) has not answered his clip yet.
 */
@RunWith(RobolectricTestRunner::class)
class CoachingTest : AppTest() {
    /**
     * Ids filled by seed from the backend's inserts and read by the tests, which is why they are
     * lateinit.
     */
    private lateinit var player: String
    private lateinit var withAlice: String
    private lateinit var withBob: String
    private lateinit var aliceClip: String

    /**
     * Inserts a row and returns its generated id. Numbers stay JSON numbers and null values become
     * JSON null.
     */
    private fun insert(table: String, vararg columns: Pair<String, Any?>): String =
        SupabaseStandIn.insert(table, JsonObject(columns.associate { (k, v) ->
            k to when (v) { is Number -> JsonPrimitive(v); else -> JsonPrimitive(v?.toString()) }
        }))["id"]!!.jsonPrimitive.content

    private fun message(conversation: String, sender: String, type: String, vararg columns: Pair<String, Any?>) =
        insert("messages", "conversation_id" to conversation, "sender_id" to sender, "message_type" to type, *columns)

    /**
     * Returns null when the column is absent or JSON null, so a missing audio path can be tested
     * with != null.
     */
    private fun column(row: JsonObject, name: String) = row[name]?.jsonPrimitive?.contentOrNull

    @Before fun seed() {
        player = signedInPlayer()
        profile("alice", "Alice Ace", "coach", buildJsonObject { put("session_price", 0) })
        profile("bob", "Bob Base", "coach", buildJsonObject { put("session_price", 100); put("session_currency", "CNY") })
        withAlice = insert("conversations", "player_id" to player, "coach_id" to "alice")
        withBob = insert("conversations", "player_id" to player, "coach_id" to "bob")
        // Bytes are stored at the paths the messages refer to, so the app's downloads find a file.
        SupabaseStandIn.putFile("videos", "a/clip.mp4", byteArrayOf(1, 2, 3))
        SupabaseStandIn.putFile("thumbnails", "a/clip.jpg", byteArrayOf(4, 5))
        SupabaseStandIn.putFile("audio", "a/feedback.m4a", byteArrayOf(6))
        aliceClip = message(withAlice, player, "video_clip", "video_storage_path" to "a/clip.mp4",
            "thumbnail_storage_path" to "a/clip.jpg", "player_notes" to "Late contact?", "stroke_focus" to "forehand")
        // The feedback and the question both reply to the clip, and the answer replies to the
        // question.
        message(withAlice, "alice", "coach_feedback", "reply_to_message_id" to aliceClip,
            "audio_storage_path" to "a/feedback.m4a", "audio_duration_seconds" to 12)
        val question = message(withAlice, player, "follow_up_question", "reply_to_message_id" to aliceClip, "body" to "Which grip?")
        message(withAlice, "alice", "follow_up_answer", "reply_to_message_id" to question, "body" to "Eastern grip")
        // The paid coach's clip has no reply, so that conversation is awaiting feedback.
        message(withBob, player, "video_clip", "player_notes" to "Second serve", "stroke_focus" to "serve")
    }

    /**
     * Top edge of the single node with this text, used to compare list order.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    private fun openConversationWith(coach: String) {
        launch()
        compose.onNode(hasText("Coaching") and isSelectable()).performClick()
        waitForText(coach)
        compose.onNodeWithText(coach).performClick()
    }

    private fun askFollowUp(): SemanticsNodeInteraction {
        openConversationWith("Alice Ace")
        waitForText("Ask a follow-up question")
        compose.onNodeWithText("Ask a follow-up question").performScrollTo().performClick()
        return compose.onNodeWithText("Your question")
    }

    @Test fun listShowsNewestFirstAndReloadsWhenAMessageArrives() {
        launch()
        compose.onNode(hasText("Coaching") and isSelectable()).performClick()
        waitForText("Alice Ace")
        // The paid coach's clip was the last message inserted, so that conversation is listed
        // above the free coach's.
        assert(top("Bob Base") < top("Alice Ace"))

        val client = koin<SupabaseManager>().client
        // Waits until a realtime channel is subscribed, so the insert below happens while the app
        // is already listening.
        waitFor { client.realtime.subscriptions.values.any { it.status.value == RealtimeChannel.Status.SUBSCRIBED } }
        message(withAlice, "alice", "follow_up_answer", "body" to "One more thing")
        // The new message on the free coach's conversation must move it above the other one
        // without a manual refresh.
        waitFor { top("Alice Ace") < top("Bob Base") }
    }

    @Test fun conversationShowsItsConsultationsMarksReadAndIsCached() {
        openConversationWith("Alice Ace")
        // 0:12 is the 12-second feedback audio shown as minutes and seconds.
        listOf("Late contact?", "Forehand", "Coach feedback", "0:12", "Which grip?", "Eastern grip", "Ask a follow-up question")
            .forEach { waitForText(it) }
        // Every message from the free coach must end up marked read, with is_read compared as the
        // text true.
        waitFor {
            SupabaseStandIn.rows("messages").filter { column(it, "sender_id") == "alice" }
                .all { it["is_read"]!!.jsonPrimitive.content == "true" }
        }
        // The next opening shows the cached copy before its fetch returns.
        waitFor { koin<MessageCacheService>().cachedMessages(withAlice)?.size == 4 }
        // A second view model from Koin. Its consultations are asserted right after load with no
        // wait: one consultation, the clip, holding the three replies.
        val reopened = koin<PlayerConversationViewModel>()
        reopened.load(withAlice, "alice")
        assertEquals(listOf(aliceClip), reopened.consultations.value.map { it.id })
    }

    @Test fun awaitingClipAndAPaidCoachWithoutCreditsOffersAPurchase() {
        openConversationWith("Bob Base")
        // The clip has no feedback and the paid coach has no credits for this player, so purchase
        // is offered and no Send clip button appears.
        waitForText("Awaiting feedback")
        waitForText("Purchase credits")
        compose.onNodeWithText("Send clip").assertDoesNotExist()
    }

    @Test fun typedFollowUpRepliesToTheClipAndWaitsForItsAnswer() {
        // Types into the question field that askFollowUp returns after opening the follow-up form.
        askFollowUp().performTextInput("Flat or topspin?")
        compose.onNodeWithText("Send").performClick()

        waitForText("Waiting for the coach's answer")
        compose.onNodeWithText("Flat or topspin?").assertExists()
        compose.onNodeWithText("Ask a follow-up question").assertDoesNotExist()
        // single() also proves that exactly one stored message has this body.
        val sent = SupabaseStandIn.rows("messages").single { column(it, "body") == "Flat or topspin?" }
        assertEquals("follow_up_question", column(sent, "message_type"))
        assertEquals(aliceClip, column(sent, "reply_to_message_id"))
    }

    @Test fun recordedFollowUpUploadsItsAudioWithItsDuration() {
        // Grants the microphone permission to the app under test before recording starts.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.RECORD_AUDIO)
        askFollowUp()
        compose.onNodeWithText("Record question").performClick()
        compose.onNodeWithText("Stop").performClick()
        // The clock stands still here (moving it upsets the tests that follow): a 0 s recording.
        waitForText("Recorded: 0 s")
        // What the device's recorder would have written (there is no microphone here).
        val recording = File(ApplicationProvider.getApplicationContext<android.app.Application>().cacheDir, "")
            .listFiles { f -> f.name.startsWith("follow_up_") }!!.single()
        // Writes known bytes into the one follow_up_ file in the cache directory, so the upload
        // can be compared byte for byte.
        recording.writeBytes(byteArrayOf(9, 8, 7))
        // Matches the Send button only once it is enabled.
        compose.onNode(hasText("Send") and isEnabled()).performClick()

        waitFor { SupabaseStandIn.rows("messages").any { column(it, "audio_storage_path") != null && column(it, "sender_id") == player } }
        val sent = SupabaseStandIn.rows("messages").single { column(it, "audio_storage_path") != null && column(it, "sender_id") == player }
        // With the clock standing still, the stored duration is exactly 0.0.
        assertEquals(0.0, column(sent, "audio_duration_seconds")!!.toDouble(), 0.0)
        assertEquals(aliceClip, column(sent, "reply_to_message_id"))
        // The uploaded audio must be the bytes written above, stored at the path the message
        // records.
        assertArrayEquals(byteArrayOf(9, 8, 7), SupabaseStandIn.file("audio", column(sent, "audio_storage_path")!!))
    }
}
