package com.landato.player.swing

/** Body joints the analysis reads; [index] is the joint's MediaPipe pose landmark index. */
enum class PoseJoint(val index: Int) {
    LEFT_EAR(7),
    RIGHT_EAR(8),
    LEFT_SHOULDER(11),
    RIGHT_SHOULDER(12),
    LEFT_ELBOW(13),
    RIGHT_ELBOW(14),
    LEFT_WRIST(15),
    RIGHT_WRIST(16),
    LEFT_HIP(23),
    RIGHT_HIP(24),
    LEFT_KNEE(25),
    RIGHT_KNEE(26),
    LEFT_ANKLE(27),
    RIGHT_ANKLE(28),
    LEFT_FOOT_INDEX(31),
    RIGHT_FOOT_INDEX(32),
}
