/*
 * Lets a player pick a coach, trim a recorded swing clip and send it as a video message, paying
 * one credit when the coach charges. loadCoaches fills the coach list, selectCoach sets the
 * target, and trimVideo cuts a new MP4 from a recording with jcodec. send checks size, sign-in and
 * credits, then finds or creates the conversation, uploads video and thumbnail, and inserts the
 * message. Progress and outcome appear in sendState, and reset clears the coach and state between
 * flows.
 */
package com.landato.player.coaching

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.landato.player.video.RecordingStorageManager
import com.landato.player.video.SwingRecording
import com.landato.shared.model.MessageInsert
import com.landato.shared.model.MessageType
import com.landato.shared.model.Profile
import com.landato.shared.supabase.AuthService
import com.landato.shared.supabase.CreditService
import com.landato.shared.supabase.StorageService
import com.landato.shared.supabase.SupabaseManager
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import java.io.File
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.jcodec.api.FrameGrab
import org.jcodec.api.SequenceEncoder
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.scale.ColorUtil

// 50 MB upload limit for clips
private const val MAX_FILE_SIZE_BYTES = 50 * 1024 * 1024L
private const val TAG = "SendClipVM"

class SendClipViewModel(
    private val authService: AuthService,
    private val supabase: SupabaseManager,
    private val storageService: StorageService,
    private val creditService: CreditService,
    private val recordingStorage: RecordingStorageManager,
) : ViewModel() {
    data class CoachInfo(val id: String, val name: String)

    /** Outcome of a send; the flow leaves on SENT and asks for sign-in or credits on those. */
    enum class SendState { IDLE, SENDING, SENT, SIGN_IN_REQUIRED, NEEDS_CREDITS, TOO_LARGE, FAILED }

    private val _coaches = MutableStateFlow<List<CoachInfo>>(emptyList())
    val coaches: StateFlow<List<CoachInfo>> = _coaches.asStateFlow()

    private val _selectedCoach = MutableStateFlow<CoachInfo?>(null)
    val selectedCoach: StateFlow<CoachInfo?> = _selectedCoach.asStateFlow()

    private val _sendState = MutableStateFlow(SendState.IDLE)
    val sendState: StateFlow<SendState> = _sendState.asStateFlow()

    fun selectCoach(id: String, name: String) {
        _selectedCoach.value = CoachInfo(id, name)
    }

    fun getSelectedCoachName(): String? = _selectedCoach.value?.name

    /** The view model outlives the flow (it belongs to the screen), so each flow starts afresh. */
    fun reset() {
        _selectedCoach.value = null
        _sendState.value = SendState.IDLE
    }

    fun loadRecordings(): List<SwingRecording> = recordingStorage.loadRecordings()

    fun loadCoaches() {
        // Only active coaches are listed; a missing display name becomes an empty string, and on
        // failure the error is logged and the previous list kept.
        viewModelScope.launch {
            try {
                _coaches.value = supabase.client.from("profiles")
                    .select {
                        filter {
                            eq("role", "coach")
                            eq("is_active", true)
                        }
                    }
                    .decodeList<Profile>()
                    .map { CoachInfo(it.id, it.displayName ?: "") }
            } catch (e: Exception) {
                Log.e(TAG, "Coach list failed", e)
            }
        }
    }

    /** Length in seconds, read by jcodec (media metadata is not available everywhere). */
    fun clipDurationSeconds(path: String): Float =
        NIOUtils.readableChannel(File(path)).use {
            FrameGrab.createFrameGrab(it).videoTrack.meta.totalDuration.toFloat()
        }

    /** Decodes the frames from startMs up to endMs and encodes them into a new MP4. */
    suspend fun trimVideo(path: String, startMs: Long, endMs: Long): String? = try {
        // The temporary file's path is the result; null is returned when any step throws.
        val out = File.createTempFile("trim_", ".mp4")
        NIOUtils.readableChannel(File(path)).use { input ->
            val grab = FrameGrab.createFrameGrab(input)
            val meta = grab.videoTrack.meta
            // Keeps the source's frame rate, so the cut plays at the speed it was recorded.
            val fps = (meta.totalFrames / meta.totalDuration).roundToInt().coerceAtLeast(1)
            val encoder = SequenceEncoder.createSequenceEncoder(out, fps)
            // Milliseconds become seconds, so 1500 ms seeks to 1.5 s.
            grab.seekToSecondPrecise(startMs / 1000.0)
            while (true) {
                // A null frame means the track has ended, which stops the copy.
                val frame = grab.nativeFrameWithMetadata ?: break
                // The timestamp is in seconds; with endMs 4500, a frame at 4.5 s gives 4500 and is
                // left out, so the end is exclusive.
                if (frame.timestamp * 1000 >= endMs) break
                // The encoder takes RGB pictures of the visible size only.
                val picture = frame.picture.cropped()
                val rgb = Picture.create(picture.width, picture.height, ColorSpace.RGB)
                ColorUtil.getTransform(picture.color, ColorSpace.RGB).transform(picture, rgb)
                encoder.encodeNativeFrame(rgb)
            }
            // finish completes the MP4 before its path is returned.
            encoder.finish()
        }
        out.path
    } catch (e: Exception) {
        Log.e(TAG, "Trim failed", e)
        null
    }

    /**
     * Sends the clip at [clipPath] to the selected coach; [sourcePath] is the saved recording it
     * was cut from, whose thumbnail goes with it.
     */
    fun send(clipPath: String, sourcePath: String, strokeType: String?, notes: String) {
        // Without a selected coach the call returns silently and sendState stays as it was.
        val coach = _selectedCoach.value ?: return
        val clip = File(clipPath)
        // The size check comes before the sign-in check, so an oversized clip reports TOO_LARGE
        // even when signed out; the limit is 52,428,800 bytes.
        if (clip.length() > MAX_FILE_SIZE_BYTES) {
            _sendState.value = SendState.TOO_LARGE
            return
        }
        val userId = authService.currentUser.value?.id
        if (userId == null) {
            _sendState.value = SendState.SIGN_IN_REQUIRED
            return
        }
        // SENDING is set before the coroutine starts, so the screen shows progress at once.
        _sendState.value = SendState.SENDING
        viewModelScope.launch {
            try {
                // A coach with no profile row or no session price counts as free (0.0).
                val price = supabase.client.from("profiles")
                    .select { filter { eq("id", coach.id) } }
                    .decodeList<Profile>().firstOrNull()?.sessionPrice ?: 0.0
                val paid = price > 0
                // A paid coach needs a credit left; credits are only ever bought, never granted here.
                if (paid && (creditService.fetchBalance(userId, coach.id)?.creditsRemaining ?: 0) <= 0) {
                    _sendState.value = SendState.NEEDS_CREDITS
                    return@launch
                }
                // The conversation is needed first, since both uploads are filed under its id.
                val conversationId = findOrCreateConversation(userId, coach.id)
                val thumbnail = recordingStorage.loadRecordings()
                    .first { it.videoPath == sourcePath }.thumbnailPath
                val videoStoragePath = storageService.uploadVideo(clip.readBytes(), conversationId)
                val thumbnailStoragePath =
                    storageService.uploadThumbnail(File(thumbnail).readBytes(), conversationId)
                supabase.client.from("messages").insert(
                    MessageInsert(
                        id = UUID.randomUUID().toString(),
                        conversationId = conversationId,
                        senderId = userId,
                        messageType = MessageType.VIDEO_CLIP,
                        videoStoragePath = videoStoragePath,
                        thumbnailStoragePath = thumbnailStoragePath,
                        playerNotes = notes.ifBlank { null },
                        strokeFocus = strokeType,
                    )
                )
                // The credit is used only after the message row exists, so a failure before then
                // costs nothing.
                if (paid) creditService.useCredit(userId, coach.id)
                _sendState.value = SendState.SENT
            } catch (e: Exception) {
                Log.e(TAG, "Send failed", e)
                _sendState.value = SendState.FAILED
            }
        }
    }

    /**
     * Returns the id of the player's conversation with the coach, reading one existing row or
     * inserting a new one and asking the insert to return its id; getValue throws if the row comes
     * back without one.
     */
    private suspend fun findOrCreateConversation(userId: String, coachId: String): String {
        val existing = supabase.client.from("conversations")
            .select(Columns.list("id")) {
                filter { eq("player_id", userId); eq("coach_id", coachId) }
                limit(1)
            }.decodeList<Map<String, String>>()
        existing.firstOrNull()?.get("id")?.let { return it }
        return supabase.client.from("conversations")
            .insert(buildJsonObject {
                put("player_id", userId)
                put("coach_id", coachId)
            }) { select(Columns.list("id")) }
            .decodeSingle<Map<String, String>>().getValue("id")
    }
}
