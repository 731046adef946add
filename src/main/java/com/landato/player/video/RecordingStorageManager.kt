package com.landato.player.video

import android.content.Context
import android.graphics.Bitmap
import com.landato.player.swing.Constants
import java.io.File
import java.util.UUID
import kotlinx.serialization.json.Json

/** Saved swing clips under filesDir/recordings, listed newest first in manifest.json. */
class RecordingStorageManager(private val context: Context) {
    private val dir = File(context.filesDir, "recordings")
    private val manifestFile = File(dir, "manifest.json")

    // Synchronized: the camera screen saves each stroke from its own IO coroutine, and the
    // manifest is read, changed and rewritten as a whole.
    @Synchronized
    fun saveRecording(videoFile: File, thumbnail: Bitmap, strokeType: String, hand: String): SwingRecording {
        dir.mkdirs()
        val id = UUID.randomUUID().toString()
        val video = File(dir, "$id.mp4")
        videoFile.copyTo(video, overwrite = true)
        videoFile.delete()
        val thumb = File(dir, "$id.jpg")
        thumb.outputStream().use { thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, it) }

        val recording = SwingRecording(id, video.absolutePath, thumb.absolutePath, System.currentTimeMillis(), strokeType, hand)
        val all = listOf(recording) + loadRecordings()
        // Beyond the limit the oldest clips go, files and all.
        all.drop(Constants.MAX_SWING_RECORDINGS).forEach {
            File(it.videoPath).delete()
            File(it.thumbnailPath).delete()
        }
        manifestFile.writeText(Json.encodeToString(RecordingManifest(all.take(Constants.MAX_SWING_RECORDINGS))))
        return recording
    }

    @Synchronized
    fun loadRecordings(): List<SwingRecording> {
        if (!manifestFile.exists()) return emptyList()
        return Json.decodeFromString<RecordingManifest>(manifestFile.readText()).recordings
    }
}
