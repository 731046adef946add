package com.landato.player.swing

import kotlinx.serialization.Serializable

/**
 * A single landmark position captured in one frame, with its motion values.
 */
@Serializable
data class MovementPoint(
    val x: Float,
    val y: Float,
    val z: Float,
    val rawX: Float,
    val rawY: Float,
    val timestamp: Double,
    val landmarkType: String,
    val frameId: Int,
    // Optional on deserialization, default to zero
    var velocity: Float = 0f,
    var acceleration: Float = 0f,
)
