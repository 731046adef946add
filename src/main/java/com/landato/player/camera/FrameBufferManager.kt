package com.landato.player.camera

import android.graphics.Bitmap
import com.landato.player.swing.PoseObservation
import kotlin.math.abs

/**
 * Circular frame buffer holding up to maxDurationSeconds × fps frames
 * (120 frames at the default 4 seconds and 30 FPS).
 */
class FrameBufferManager(
    private val maxDurationSeconds: Float = 4f,
    private val fps: Int = 30,
) {
    /**
     * Truncates toward zero, so 4 seconds at 30 FPS gives 120 frames and fractional products drop
     * the remainder.
     */
    private val maxFrames = (maxDurationSeconds * fps).toInt()

    data class BufferedFrame(
        val bitmap: Bitmap,
        var poseObservation: PoseObservation? = null,
        val timestamp: Double,
        val frameId: Int,
        val timestampMs: Int,
    )

    private val buffer = ArrayDeque<BufferedFrame>(maxFrames)
    private val lock = Any()

    fun getSize(): Int = synchronized(lock) { buffer.size }

    /**
     * Adds a frame to the circular buffer.
     *
     * The bitmap is copied into an independent buffer-owned allocation before storing it,
     * so the caller keeps ownership of the input bitmap. When the buffer is full, the
     * oldest frame is removed and its bitmap recycled.
     */
    fun addFrame(bitmap: Bitmap, timestamp: Double, frameId: Int, timestampMs: Int) {
        synchronized(lock) {
            if (buffer.size >= maxFrames) {
                // Evicts the oldest frame first so the buffer never exceeds maxFrames.
                val removed = buffer.removeFirst()
                // Safe to recycle because the stored bitmap is the buffer's own copy, never the
                // caller's.
                removed.bitmap.recycle()
            }
            val ownedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false)
            buffer.addLast(
                BufferedFrame(
                    bitmap = ownedBitmap,
                    timestamp = timestamp,
                    frameId = frameId,
                    timestampMs = timestampMs,
                )
            )
        }
    }

    /**
     * Tries to match a pose observation to a buffered frame by timestamp.
     * Returns (timestamp, frameId) if a match is found within tolerance.
     */
    fun updatePoseObservation(timestampMs: Int, observation: PoseObservation): Pair<Double, Int>? {
        synchronized(lock) {
            // Integer division first: at 30 FPS, 1000 / 30 = 33, times 0.95 gives 31.35 ms. fps
            // must be non-zero.
            val toleranceMs = (1000 / fps) * 0.95
            // The first, and therefore oldest, frame within tolerance wins.
            val index = buffer.indexOfFirst {
                val diff = abs(it.timestampMs - timestampMs)
                diff < toleranceMs
            }
            if (index < 0) return null

            buffer[index].poseObservation = observation
            return Pair(buffer[index].timestamp, buffer[index].frameId)
        }
    }

    /**
     * Returns the buffered frame itself, not a copy, so its bitmap is recycled once the frame is
     * evicted or cleared.
     */
    fun getFrame(frameId: Int): BufferedFrame? {
        synchronized(lock) {
            return buffer.find { it.frameId == frameId }
        }
    }

    /**
     * Copies frames between [startTime, endTime] (plus padding) for a cycle.
     * Each frame receives an independent bitmap copy so the buffer can safely recycle
     * its own frames as it overwrites them.
     *
     * @param paddingSeconds extra seconds to include before start and after end
     */
    fun copyFramesForCycle(startTime: Double, endTime: Double, paddingSeconds: Float = 0.5f): List<BufferedFrame> {
        synchronized(lock) {
            // Bounds are inclusive: start 1.0, end 2.0 and padding 0.5 select timestamps in [0.5,
            // 2.5].
            val lowerBound = startTime - paddingSeconds
            val upperBound = endTime + paddingSeconds
            val frames = buffer.filter {
                it.timestamp >= lowerBound && it.timestamp <= upperBound
            }
            // Bitmaps are copied, but poseObservation is the same object shared with the buffered
            // frame.
            return frames.map { frame ->
                BufferedFrame(
                    bitmap = frame.bitmap.copy(Bitmap.Config.ARGB_8888, false),
                    poseObservation = frame.poseObservation,
                    timestamp = frame.timestamp,
                    frameId = frame.frameId,
                    timestampMs = frame.timestampMs,
                )
            }
        }
    }

    fun clear() {
        synchronized(lock) {
            // Recycles every owned bitmap before dropping the references.
            buffer.forEach { it.bitmap.recycle() }
            buffer.clear()
        }
    }
}
