package com.landato.player.swing

/**
 * Stroke types supported by the analysis.
 * Maps directly to the side the camera must sit on (handedness-aware).
 */
enum class StrokeType {
    FOREHAND,
    BACKHAND,
    SERVE;

    /**
     * Camera side required for a given stroke + player dominant hand.
     *  - Forehand and serve: camera on the dominant-hand side.
     *  - Backhand: the opposite side.
     */
    fun cameraPosition(hand: DominantHand): CameraPosition = when (this) {
        // Any non-RIGHT hand falls to the else branch.
        FOREHAND, SERVE -> if (hand == DominantHand.RIGHT) CameraPosition.RIGHT else CameraPosition.LEFT
        // Mirrors forehand: right-handed backhand puts the camera LEFT.
        BACKHAND -> if (hand == DominantHand.RIGHT) CameraPosition.LEFT else CameraPosition.RIGHT
    }
}
