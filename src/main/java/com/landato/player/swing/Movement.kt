/*
 * Holds a serializable track of points for one landmark over a time span. Its metrics are
 * recomputed from the point list on each access.
 */
package com.landato.player.swing

import kotlin.math.sqrt

import kotlinx.serialization.Serializable

/**
 * Movement extracted from motion analysis.
 */
@Serializable
data class Movement(
    val points: List<MovementPoint>,
    val landmarkType: String,
    val startTime: Double,
    val endTime: Double,
    val shoulderToHipDistance: Float = 0f
) {
    val duration: Double get() = endTime - startTime

    /**
     * Sums straight-line steps between consecutive points, so (0,0), (3,4), (3,8) gives 5 + 4 = 9.
     */
    val totalDistance: Float
        get() {
            if (points.size < 2) return 0f
            var total = 0f
            for (i in 1 until points.size) {
                val dx = points[i].x - points[i - 1].x
                val dy = points[i].y - points[i - 1].y
                total += sqrt(dx * dx + dy * dy)
            }
            return total
        }

    val maxVelocity: Float get() = points.maxOfOrNull { it.velocity } ?: 0f
    /**
     * Returns 0 for an empty list rather than dividing by zero.
     */
    val avgVelocity: Float get() = if (points.isEmpty()) 0f else points.sumOf { it.velocity.toDouble() }.toFloat() / points.size
}
