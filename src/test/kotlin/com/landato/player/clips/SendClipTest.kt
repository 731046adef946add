/*
 * Covers the clip flow. Clips are built from drawn frames through the app's own composer and
 * storage manager, listed on the Clips tab, and sent to a coach through trim, coach choice and
 * notes. The UI tests check what lands in the backend's conversations, messages and storage. The
 * credit and size rules are driven directly on a SendClipViewModel built from the Koin graph,
 * polling its sendState until it leaves SENDING. Each test seeds its coaches and clips before
 * launch, so the first screen load finds them.
 */
package com.landato.player.clips

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.landato.player.AppTest
import com.landato.player.camera.FrameBufferManager
import com.landato.player.coaching.SendClipViewModel
import com.landato.player.coaching.SendClipViewModel.SendState
import com.landato.player.swing.MovementPoint
import com.landato.player.swing.StrokeCycle
import com.landato.player.video.RecordingStorageManager
import com.landato.player.video.SwingRecording
import com.landato.player.video.SwingVideoComposer
import com.landato.stubs.supabase.SupabaseStandIn
import java.io.File
import java.io.RandomAccessFile
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.jcodec.common.io.NIOUtils
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SendClipTest : AppTest() {

    /** A one-second clip of 30 drawn frames, saved the way practice saves strokes. */
    private fun saveClip(stroke: String): SwingRecording {
        // A yellow dot on a dark green background. The green is what the thumbnail check later
        // counts, and the moving dot gives each frame different content.
        val paint = Paint().apply { color = Color.YELLOW }
        val frames = List(30) { i ->
            val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
            // The dot moves 1.5 px per frame, from x 8 at frame 0 to x 51.5 at frame 29. With
            // radius 6 it stays inside the 64 px width.
            Canvas(bitmap).apply { drawColor(Color.rgb(0, 120, 0)); drawCircle(8f + i * 1.5f, 24f, 6f, paint) }
            // Timestamps follow 30 frames per second: frame i is at i/30 s and i*33 ms, so the 30
            // frames span about one second.
            FrameBufferManager.BufferedFrame(bitmap, timestamp = i / 30.0, frameId = i, timestampMs = i * 33)
        }
        val composer = SwingVideoComposer(ApplicationProvider.getApplicationContext<Context>())
        // A cycle with empty lists, a zeroed point and side right, matching the right side later
        // passed to saveRecording.
        val cycle = StrokeCycle(emptyList(), emptyList(), MovementPoint(0f, 0f, 0f, 0f, 0f, 0.0, "wrist", 0), 0f, null, "right", 0.0, 1.0)
        // The !! here and on the thumbnail make the helper fail at once if composing returns null,
        // instead of later in the UI.
        val video = composer.compose(frames, cycle)!!
        return koin<RecordingStorageManager>().saveRecording(video, composer.generateThumbnail(frames)!!, stroke, "right")
    }

    /**
     * Reads the total frame count from the MP4 video track's metadata. The send test uses it to
     * prove the upload was trimmed.
     */
    private fun frameCount(file: File) =
        NIOUtils.readableChannel(file).use { MP4Demuxer.createMP4Demuxer(it).videoTrack.meta.totalFrames }

    /**
     * Adds an active coach with the given session price. In these tests 0 is the free case and 20
     * the paid one.
     */
    private fun coach(id: String, name: String, price: Int) =
        profile(id, name, "coach", buildJsonObject { put("session_price", price); put("is_active", true) })

    /** Clips tab → the clip named [stroke] → Send → trim (end moved to [endSeconds] if given) → [coachName]. */
    private fun sendThroughTheSteps(stroke: String, coachName: String, endSeconds: Float? = null) {
        launch()
        compose.onNodeWithText("Clips").performClick()
        waitForText(stroke)
        compose.onNodeWithText(stroke).performClick()
        waitForText("Send")
        compose.onNodeWithText("Send").performClick()
        waitForText("Trim and continue")
        // Without endSeconds the slider is left untouched and the whole clip goes on.
        endSeconds?.let { end ->
            // The range slider's second thumb is the end of the cut.
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[1]
                .performSemanticsAction(SemanticsActions.SetProgress) { it(end) }
        }
        compose.onNodeWithText("Trim and continue").performClick()
        // The coach list loads after trimming, so the name is waited for before being tapped.
        waitForText(coachName)
        compose.onNodeWithText(coachName).performClick()
        waitForText("Notes for your coach")
    }

    @Test
    fun clipsTabListsTheClipsAndThePagerOpensOnTheTappedOne() {
        // Two clips are saved, so the Clips tab has two rows and the pager two pages.
        saveClip("forehand")
        saveClip("backhand")
        launch()
        compose.onNodeWithText("Clips").performClick()
        // Stroke types are saved in lowercase but shown capitalized, which is why the waits use
        // Backhand and Forehand.
        waitForText("Backhand")
        waitForText("Forehand")
        // Each row shows its clip's thumbnail (the green frame), not the grey placeholder.
        val screen = drawWindow()
        // Copies every pixel of the drawn window so the colours can be counted.
        val pixels = IntArray(screen.width * screen.height)
        screen.getPixels(pixels, 0, screen.width, 0, 0, screen.width, screen.height)
        // Counts strongly green pixels with little red or blue, as in the clip background rgb(0,
        // 120, 0): 120 > 90, 0 < 40. A grey pixel has equal channels and cannot match.
        val thumbnailPixels = pixels.count { Color.green(it) > 90 && Color.red(it) < 40 && Color.blue(it) < 40 }
        assertTrue("thumbnail pixels: $thumbnailPixels", thumbnailPixels > 0)
        // Newest first, so the first clip saved is the second row.
        compose.onNodeWithText("Forehand").performClick()
        // 2 / 2 means the pager opened on the second of two clips, the one that was tapped.
        waitForText("2 / 2")
        // Tapping the speed control labelled 0.5× must switch it to 1×.
        compose.onNodeWithText("0.5×").performClick()
        waitForText("1×")
    }

    @Test
    fun sendsATrimmedClipWithNotesToAFreeCoach() {
        val me = signedInPlayer()
        coach("coach-free", "Free Coach", 0)
        saveClip("forehand")

        // An end of 0.5 s on the one-second clip trims its tail, so the upload must hold fewer
        // than the 30 composed frames.
        sendThroughTheSteps("Forehand", "Free Coach", endSeconds = 0.5f)
        compose.onNodeWithText("Notes for your coach").performTextInput("Watch my grip")
        compose.onNodeWithText("Send to Free Coach").performClick()
        // Sent: the flow leaves for the pager.
        waitForText("1 / 1")

        // single() proves one conversation was created, linking this player to the free coach.
        val conversation = SupabaseStandIn.rows("conversations").single()
        assertEquals(me, conversation["player_id"]!!.jsonPrimitive.content)
        assertEquals("coach-free", conversation["coach_id"]!!.jsonPrimitive.content)
        val message = SupabaseStandIn.rows("messages").single()
        fun column(name: String) = message[name]!!.jsonPrimitive.content
        assertEquals(conversation["id"]!!.jsonPrimitive.content, column("conversation_id"))
        assertEquals("video_clip", column("message_type"))
        assertEquals("Watch my grip", column("player_notes"))
        assertEquals("forehand", column("stroke_focus"))
        // The thumbnail path stored in the message must point at a file that was actually
        // uploaded.
        assertNotNull(SupabaseStandIn.file("thumbnails", column("thumbnail_storage_path")))
        // The bytes are copied to a temporary file because the demuxer reads from a file channel.
        val uploaded = File.createTempFile("uploaded", ".mp4")
        uploaded.writeBytes(SupabaseStandIn.file("videos", column("video_storage_path"))!!)
        val frames = frameCount(uploaded)
        // The range 1 until 30 rules out both an untrimmed clip of 30 frames and an empty one.
        assertTrue("trimmed to $frames of 30 frames", frames in 1 until 30)
    }

    @Test
    fun signedOutSendAsksForSignIn() {
        // No player is signed in here, so the send must stop at the sign-in prompt.
        coach("coach-free", "Free Coach", 0)
        saveClip("forehand")

        sendThroughTheSteps("Forehand", "Free Coach")
        compose.onNodeWithText("Send to Free Coach").performClick()
        waitForText("Sign in to work with a coach")
        // Nothing may be stored when the send is stopped for sign-in.
        assertTrue(SupabaseStandIn.rows("messages").isEmpty())
    }

    @Test
    fun paidCoachWithoutCreditsOffersThePurchaseAndSendsNothing() {
        // Signed in, but with no credit_balances row for the paid coach.
        signedInPlayer()
        coach("coach-paid", "Paid Coach", 20)
        saveClip("serve")

        sendThroughTheSteps("Serve", "Paid Coach")
        compose.onNodeWithText("Send to Paid Coach").performClick()
        waitForText("No credits left with this coach")
        compose.onNodeWithText("Purchase credits").performClick()
        waitForText("Choose a package")
        // Opening the purchase screen is not a send, so the messages table stays empty.
        assertTrue(SupabaseStandIn.rows("messages").isEmpty())
    }

    @Test
    fun paidCoachNeedsACreditAndTakesOneAndLargeFilesAreRefused() {
        val me = signedInPlayer()
        coach("coach-paid", "Paid Coach", 20)
        // A balance of 0 credits. Its id is kept so the row can be raised to 1 later.
        val balance = SupabaseStandIn.insert("credit_balances", buildJsonObject {
            put("player_id", me)
            put("coach_id", "coach-paid")
            put("credits_remaining", 0)
        })
        val clip = saveClip("serve")
        // Five Koin dependencies build the view model directly, so sendState can be read without
        // the UI. selectCoach fixes the paid coach for every send below.
        val viewModel = SendClipViewModel(koin(), koin(), koin(), koin(), koin())
        viewModel.selectCoach("coach-paid", "Paid Coach")
        // Each send polls until sendState leaves SENDING and returns the state it settled on. By
        // default the saved clip is sent.
        fun send(path: String = clip.videoPath): SendState {
            viewModel.send(path, clip.videoPath, clip.strokeType, "")
            waitFor { viewModel.sendState.value != SendState.SENDING }
            return viewModel.sendState.value
        }
        fun credits() = SupabaseStandIn.rows("credit_balances").single()["credits_remaining"]!!.jsonPrimitive.content

        // With 0 credits the send is refused, nothing is stored, and the balance stays at 0.
        assertEquals(SendState.NEEDS_CREDITS, send())
        assertTrue(SupabaseStandIn.rows("messages").isEmpty())
        assertEquals("0", credits())

        // The balance is raised to 1, so the next send goes through and spends the credit, leaving
        // 0.
        SupabaseStandIn.update("credit_balances", balance["id"]!!.jsonPrimitive.content, buildJsonObject { put("credits_remaining", 1) })
        assertEquals(SendState.SENT, send())
        assertEquals(1, SupabaseStandIn.rows("messages").size)
        assertEquals("0", credits())

        // Over the 50 MB limit: refused before anything is uploaded.
        val large = File.createTempFile("large", ".mp4")
        // setLength makes the file 50 × 1024 × 1024 + 1 = 52,428,801 bytes without writing data,
        // one byte over the limit.
        RandomAccessFile(large, "rw").use { it.setLength(50L * 1024 * 1024 + 1) }
        assertEquals(SendState.TOO_LARGE, send(large.path))
        // The count stays at one message, so the refused send added none.
        assertEquals(1, SupabaseStandIn.rows("messages").size)
    }
}
