// Stand-in of MediaPipe Tasks (not served by any registry here): only the members the app calls.
// Pose estimation is not rebuilt: no model is loaded, and every frame is reported through the
// result listener as a result with no pose in it.
package com.google.mediapipe.tasks.vision.poselandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Landmark
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode

class PoseLandmarkerResult(
    private val landmarks: List<List<NormalizedLandmark>>,
    private val worldLandmarks: List<List<Landmark>>,
    private val timestampMs: Long,
) {
    fun landmarks() = landmarks
    fun worldLandmarks() = worldLandmarks
    fun timestampMs() = timestampMs
}

class PoseLandmarker private constructor(private val options: PoseLandmarkerOptions) {

    fun detectAsync(image: MPImage, timestampMs: Long) {
        // Calls the listener at once on the caller's thread, whereas MediaPipe runs detection
        // asynchronously and calls it later from its own thread.
        options.resultListener?.run(PoseLandmarkerResult(emptyList(), emptyList(), timestampMs), image)
    }

    fun close() {}

    fun interface ResultListener {
        fun run(result: PoseLandmarkerResult, input: MPImage)
    }

    fun interface ErrorListener {
        fun onError(e: RuntimeException)
    }

    class PoseLandmarkerOptions private constructor(val resultListener: ResultListener?) {
        class Builder {
            private var resultListener: ResultListener? = null
            /**
             * These setters ignore their argument, so the mode, pose count and confidence
             * thresholds have no effect, and the error listener is never called, unlike MediaPipe.
             */
            fun setBaseOptions(options: BaseOptions) = this
            fun setRunningMode(mode: RunningMode) = this
            fun setNumPoses(count: Int) = this
            fun setMinPoseDetectionConfidence(value: Float) = this
            fun setMinPosePresenceConfidence(value: Float) = this
            fun setMinTrackingConfidence(value: Float) = this
            fun setResultListener(listener: ResultListener) = apply { resultListener = listener }
            fun setErrorListener(listener: ErrorListener) = this
            fun build() = PoseLandmarkerOptions(resultListener)
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: PoseLandmarkerOptions) = PoseLandmarker(options)
    }
}
