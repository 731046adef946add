/*
 * Checks the recording path of practice. SwingVideoComposer must turn buffered frames of a stroke
 * cycle into an MP4 that jcodec decodes frame by frame, and must also produce a thumbnail.
 * RecordingStorageManager must move saved clips into its storage and keep the newest 30. It lists
 * them newest first from a manifest that a fresh instance reads back.
 */
package com.landato.player.practice

import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.landato.player.AppTest
import com.landato.player.camera.FrameBufferManager.BufferedFrame
import com.landato.player.swing.MovementPoint
import com.landato.player.swing.StrokeCycle
import com.landato.player.video.RecordingStorageManager
import com.landato.player.video.SwingVideoComposer
import java.io.File
import org.jcodec.api.FrameGrab
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.scale.ColorUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordingTest : AppTest() {
    @Test fun aCycleBecomesAPlayableClipWithAThumbnail() {
        // 12 frames at 30 fps: red, then blue from the 7th.
        val frames = (0 until 12).map { i ->
            val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(if (i < 6) Color.RED else Color.BLUE) }
            // timestampMs steps by a rounded 33 ms, while timestamp is the exact i / 30 s.
            BufferedFrame(bitmap, timestamp = i / 30.0, frameId = i, timestampMs = i * 33)
        }
        val stroke = StrokeCycle(emptyList(), emptyList(), MovementPoint(0f, 0f, 0f, 0f, 0f, 0.2, "RIGHT_WRIST", 6), 120f, null, "right", 0.0, 0.37)
        val composer = SwingVideoComposer(ApplicationProvider.getApplicationContext())

        // For a non-empty frame list, compose must give a file that jcodec can read. The !! makes
        // a null result fail the test here.
        val grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(composer.compose(frames, stroke)!!))
        // The sequence ends when nativeFrame returns null at the end of the stream. Each YUV frame
        // is converted to RGB so that colour channels can be checked.
        val decoded = generateSequence { grab.nativeFrame }.map { yuv ->
            Picture.create(yuv.width, yuv.height, ColorSpace.RGB).also { ColorUtil.getTransform(yuv.color, ColorSpace.RGB).transform(yuv, it) }
        }.toList()
        // Exactly one decoded picture per buffered frame: none are dropped or added by encoding.
        assertEquals(12, decoded.size)
        // First pixel's R and B (stored offset by -128): red first, blue last.
        assertTrue(decoded.first().getPlaneData(0).let { it[0] > 80 && it[2] < -80 })
        // Full intensity 255 is stored near 127 and 0 near -128. The ±80 thresholds leave room for
        // colour loss from YUV encoding.
        assertTrue(decoded.last().getPlaneData(0).let { it[0] < -80 && it[2] > 80 })

        // The thumbnail keeps the 64 px width of the frames.
        assertEquals(64, composer.generateThumbnail(frames)!!.width)
        // With no frames there is no clip: compose gives null instead of a file.
        assertEquals(null, composer.compose(emptyList(), stroke))
    }

    @Test fun recordingsAreListedNewestFirstAndThe31stDropsTheOldest() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val thumb = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888)
        // Thirty-one saves against a limit of 30, so the first one must be evicted.
        val saved = (1..31).map { i ->
            val video = File(context.cacheDir, "clip$i.mp4").apply { writeText("video $i") }
            // Each save takes the source file out of the cache, so it no longer exists afterwards.
            // koin supplies the app's shared manager.
            koin<RecordingStorageManager>().saveRecording(video, thumb, "forehand", "right").also { assertFalse(video.exists()) }
        }

        // A fresh manager reads the same list back from the manifest.
        val listed = RecordingStorageManager(context).loadRecordings()
        // Clips 31 down to 2, compared as whole records, so every field must survive the round
        // trip through the manifest.
        assertEquals(saved.drop(1).reversed(), listed)
        assertEquals("video 31", File(listed.first().videoPath).readText())
        assertTrue(File(listed.first().thumbnailPath).exists())
        // Eviction must delete the oldest clip's video and thumbnail files, not only its manifest
        // entry.
        assertFalse(File(saved.first().videoPath).exists() || File(saved.first().thumbnailPath).exists())
    }
}
