/*
 * Holds one serializable stroke cycle record; its point list and duration are derived from the
 * stored fields each time they are read.
 */
package com.landato.player.swing

import kotlinx.serialization.Serializable

/**
 * Represents one complete stroke cycle.
 */
@Serializable
data class StrokeCycle(
    val movements: List<Movement>,
    val pauseDurations: List<Double>,
    val peakVelocityPoint: MovementPoint,
    val shoulderToHipDistance: Float,
    val frontKneeAngleAtPeak: Float?,
    val hand: String,
    val startTime: Double,
    val endTime: Double
) {
    /**
     * Getter-only, so it is rebuilt on every read and not serialized; points appear in movement
     * order.
     */
    val allPoints: List<MovementPoint>
        get() = movements.flatMap { it.points }

    /**
     * Uses the same unit as the timestamps, e.g. 1.5 to 2.25 gives 0.75.
     */
    val duration: Double get() = endTime - startTime
}
