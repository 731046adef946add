// Stand-in of MediaPipe Tasks (not served by any registry here): only the members the app calls.
package com.google.mediapipe.tasks.components.containers

import java.util.Optional

class NormalizedLandmark(private val x: Float, private val y: Float, private val z: Float) {
    fun x() = x
    fun y() = y
    fun z() = z
}

class Landmark(private val visibility: Optional<Float>, private val presence: Optional<Float>) {
    fun visibility() = visibility
    fun presence() = presence
}
