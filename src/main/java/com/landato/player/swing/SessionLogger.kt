/*
 * Writes one text log per tracking session into a session_logs folder under the app's external
 * files directory. startSession prunes old logs, opens a new timestamped file and resets the
 * clock. Each public log method then formats its values into one tagged line, prefixed with the
 * milliseconds since that start. endSession closes the file, and log calls made while no writer is
 * open write nothing.
 */
package com.landato.player.swing

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SessionLogger(private val context: Context) {
    private var writer: PrintWriter? = null
    private var sessionStartMs = 0L

    private val logDir: File
        get() = File(context.getExternalFilesDir(null), "session_logs")

    fun startSession(strokeType: String, hand: String) {
        try {
            logDir.mkdirs()

            // Clean up old logs, keep last 2
            val logFiles = logDir.listFiles { f -> f.name.endsWith(".log") }
                ?.sortedBy { it.lastModified() } ?: emptyList()
            // Pruning runs before the new file is created, so up to three logs exist afterwards.
            // For example, with five logs sorted oldest first, dropLast(2) deletes the three
            // oldest. A null listing is treated as empty.
            if (logFiles.size > 2) {
                logFiles.dropLast(2).forEach { it.delete() }
            }

            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val file = File(logDir, "session_$timestamp.log")
            // The FileWriter appends, and the PrintWriter flushes on each println, so lines reach
            // the file even if endSession is never called.
            writer = PrintWriter(FileWriter(file, true), true)
            // The clock is reset just before the first line, so SESSION_START shows an elapsed
            // time near zero.
            sessionStartMs = System.currentTimeMillis()
            log("SESSION_START: strokeType=$strokeType, hand=$hand")
        } catch (e: Exception) {
            // A failure is only reported to logcat and the writer field is left unchanged, so the
            // session simply runs without a new file.
            Log.w("SessionLogger", "Failed to start session log", e)
        }
    }

    fun endSession() {
        // SESSION_END has to be written before close, or it would be dropped.
        log("SESSION_END")
        writer?.close()
        writer = null
    }

    fun logActivation(activated: Boolean) {
        log("ACTIVATION: ${if (activated) "activated" else "deactivated"}")
    }

    fun logMovement(pointCount: Int, duration: Double, peakVelocity: Float) {
        log("MOVEMENT: points=$pointCount, duration=${"%.3f".format(duration)}s, peakVelocity=${"%.1f".format(peakVelocity)}")
    }

    fun logCycleValidated(
        movementCount: Int, totalPoints: Int, duration: Double,
        peakVelocity: Float, shoulderToHip: Float, kneeAngle: Float?
    ) {
        val ka = kneeAngle?.let { "%.1f".format(it) } ?: "n/a"
        log("CYCLE_VALIDATED: movements=$movementCount, points=$totalPoints, " +
            "duration=${"%.3f".format(duration)}s, peakVelocity=${"%.1f".format(peakVelocity)}, " +
            "shoulderToHip=${"%.1f".format(shoulderToHip)}, kneeAngle=$ka")
    }

    fun logCycleRejected(reason: String, details: String) {
        log("CYCLE_REJECTED: reason=$reason, $details")
    }

    fun logFrameMetrics(frameId: Int, isActivated: Boolean, shoulderToHip: Float?) {
        val s2h = shoulderToHip?.let { "%.1f".format(it) } ?: "n/a"
        log("FRAME_METRICS: frameId=$frameId, activated=$isActivated, shoulderToHip=$s2h")
    }

    fun logActivationConditionFailed(reason: String) {
        log("ACTIVATION_FAILED: $reason")
    }

    fun logPointRejected(reason: String, details: String) {
        log("POINT_REJECTED: reason=$reason, $details")
    }

    fun logMovementStateChange(isMoving: Boolean, windowDistance: Float, threshold: Float) {
        val state = if (isMoving) "started" else "ended"
        log("MOVEMENT_STATE: $state, windowDistance=${"%.1f".format(windowDistance)}, threshold=${"%.1f".format(threshold)}")
    }

    fun logFrameDetail(
        frameId: Int, wristX: Float, wristY: Float, velocity: Float,
        shoulderToHip: Float?, isMoving: Boolean,
        windowDistance: Float = 0f, threshold: Float = 0f
    ) {
        val s2h = shoulderToHip?.let { "%.1f".format(it) } ?: "n/a"
        // The window distance and threshold appear only for moving frames, so their default of
        // zero never shows up for idle frames.
        val moveStr = if (isMoving) "moving(winDist=${"%.1f".format(windowDistance)},thr=${"%.1f".format(threshold)})" else "idle"
        log("FRAME_DETAIL: frameId=$frameId, wrist=(${"%.1f".format(wristX)},${"%.1f".format(wristY)}), vel=${"%.1f".format(velocity)}, s2h=$s2h, $moveStr")
    }

    private fun log(msg: String) {
        // For example, a session started at 1000 ms and logged at 3500 ms gives the prefix [2500].
        val elapsed = System.currentTimeMillis() - sessionStartMs
        writer?.println("[${elapsed}] $msg")
    }
}
