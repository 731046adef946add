/*
 * Looks up a joint's landmark point; the result may be null.
 */
package com.landato.player.swing

interface PoseObservation {
    fun getLandmark(joint: PoseJoint): PoseLandmarkPoint?
}
