/*
 * One landmark's 3D position plus its visibility, presence and confidence scores.
 */
package com.landato.player.swing

data class PoseLandmarkPoint(
    val x: Float,
    val y: Float,
    val z: Float,
    val visibility: Float,
    val presence: Float,
    val confidence: Float
)
