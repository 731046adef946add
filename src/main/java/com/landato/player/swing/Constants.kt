package com.landato.player.swing

/**
 * Video analysis thresholds and constants
 */
object Constants {
    // Pose landmark detection thresholds
    const val LANDMARK_VISIBILITY_THRESHOLD = 0.6f
    const val LANDMARK_PRESENCE_THRESHOLD = 0.6f

    // Swing detection thresholds
    const val MOVEMENT_DETECTION_THRESHOLD_RATIO = 0.125f
    const val SUSTAINED_VELOCITY_THRESHOLD_RATIO = 5.0f
    const val MOVEMENT_DISTANCE_THRESHOLD_RATIO = 0.5f
    const val PEAK_SEGMENT_LENGTH_THRESHOLD_RATIO = 0.2f
    const val FOOT_STABILITY_THRESHOLD_RATIO = 0.5f
    const val SHOULDER_TO_HIP_THRESHOLD_RATIO = 0.5f

    // Stroke detection tuning
    const val STROKE_CYCLE_MERGE_WINDOW = 0.5
    const val LANDMARK_CONFIDENCE_THRESHOLD = 0.6f

    // Recording limits
    const val MAX_SWING_RECORDINGS = 30
}
