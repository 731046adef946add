/*
 * Maps the dominant hand to the wrist joint on the same side.
 */
package com.landato.player.swing

/** Dominant hand configuration */
enum class DominantHand {
    LEFT,
    RIGHT;

    fun getWristJoint(): PoseJoint = when (this) {
        LEFT -> PoseJoint.LEFT_WRIST
        RIGHT -> PoseJoint.RIGHT_WRIST
    }
}
