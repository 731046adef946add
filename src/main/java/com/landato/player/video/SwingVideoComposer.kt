package com.landato.player.video

import android.content.Context
import android.graphics.Bitmap
import com.landato.player.camera.FrameBufferManager
import com.landato.player.swing.StrokeCycle
import java.io.File
import kotlin.math.roundToInt
import org.jcodec.api.SequenceEncoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture

class SwingVideoComposer(private val context: Context) {

    /** Encodes the frames as an H.264 MP4 in the cache dir, at the rate they were captured. */
    fun compose(frames: List<FrameBufferManager.BufferedFrame>, stroke: StrokeCycle): File? {
        if (frames.isEmpty()) return null
        // Timestamps are in seconds; a single frame (or equal stamps) falls back to 30 fps.
        val span = frames.last().timestamp - frames.first().timestamp
        val fps = if (span > 0) ((frames.size - 1) / span).roundToInt().coerceIn(1, 120) else 30
        val file = File(context.cacheDir, "swing_${System.currentTimeMillis()}.mp4")
        val encoder = SequenceEncoder.createSequenceEncoder(file, fps)
        frames.forEach { encoder.encodeNativeFrame(toPicture(it.bitmap)) }
        encoder.finish()
        return file
    }

    /** The middle frame, scaled down to at most 320 px wide. */
    fun generateThumbnail(frames: List<FrameBufferManager.BufferedFrame>): Bitmap? {
        val bitmap = frames.getOrNull(frames.size / 2)?.bitmap ?: return null
        val width = minOf(320, bitmap.width)
        return Bitmap.createScaledBitmap(bitmap, width, bitmap.height * width / bitmap.width, true)
    }

    /** jcodec's RGB pictures hold interleaved R, G, B bytes offset by -128. */
    private fun toPicture(bitmap: Bitmap): Picture {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val picture = Picture.create(bitmap.width, bitmap.height, ColorSpace.RGB)
        val data = picture.getPlaneData(0)
        pixels.forEachIndexed { i, argb ->
            data[i * 3] = ((argb shr 16 and 0xff) - 128).toByte()
            data[i * 3 + 1] = ((argb shr 8 and 0xff) - 128).toByte()
            data[i * 3 + 2] = ((argb and 0xff) - 128).toByte()
        }
        return picture
    }
}
