/*
 * Adapts a pose landmarker result to the PoseObservation interface. It reads only the first
 * detected person and combines that person's normalized coordinates with visibility and presence
 * from the matching world landmark.
 */
package com.landato.player.camera

import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarkerResult
import com.landato.player.swing.PoseJoint
import com.landato.player.swing.PoseLandmarkPoint
import com.landato.player.swing.PoseObservation

class MediaPipePoseObservation(
    private val result: PoseLandmarkerResult,
) : PoseObservation {

    override fun getLandmark(joint: PoseJoint): PoseLandmarkPoint? {
        if (result.landmarks().isEmpty()) return null

        val person = result.landmarks()[0]
        if (joint.index >= person.size) return null

        val norm = person[joint.index]
        val world = result.worldLandmarks().getOrNull(0)?.getOrNull(joint.index)

        // If there is no world landmark for this joint, or it carries no value, visibility and
        // presence both default to 1, so confidence reads as full.
        val vis = world?.visibility()?.orElse(1f) ?: 1f
        val pres = world?.presence()?.orElse(1f) ?: 1f

        return PoseLandmarkPoint(
            x = norm.x(),
            y = norm.y(),
            z = norm.z(),
            visibility = vis,
            presence = pres,
            // Confidence is taken from visibility
            confidence = vis,
        )
    }
}
