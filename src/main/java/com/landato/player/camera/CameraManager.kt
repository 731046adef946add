/*
 * Runs the back camera through CameraX and throttles analysis frames to about 30 per second. Each
 * kept frame is stored as a bitmap in frameBuffer and sent to a MediaPipe pose landmarker in
 * live-stream mode. Results come back asynchronously in handlePoseResult, which matches them to
 * buffered frames by integer millisecond timestamp and passes them to a stroke cycle detector on a
 * single-thread coroutine scope. Detected cycles, activation state and FPS metrics are exposed as
 * flows. initialize must run before startCamera, or poseLandmarker stays null and frames are
 * buffered but never detected; stop closes the landmarker and shuts down both executors without
 * recreating them.
 */
package com.landato.player.camera

import android.content.Context
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarkerResult
import com.landato.player.swing.DominantHand
import com.landato.player.swing.StrokeCycle
import com.landato.player.swing.StrokeCycleDetector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class CameraManager(private val context: Context) {

    /**
     * Holds buffered bitmaps; processFrame adds them under an integer millisecond timestamp and
     * handlePoseResult later looks them up with the same key.
     */
    val frameBuffer = FrameBufferManager()

    private var poseLandmarker: PoseLandmarker? = null
    private var strokeCycleDetector: StrokeCycleDetector? = null
    private var sessionLogger: com.landato.player.swing.SessionLogger? = null
    /**
     * Frames are analyzed on one dedicated thread and detector work runs on another, so pose
     * processing never blocks frame intake.
     */
    private val analysisExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val detectionExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Because the dispatcher wraps a single-thread executor, launched detector calls run one at a
     * time in launch order.
     */
    private val scope = CoroutineScope(detectionExecutor.asCoroutineDispatcher())

    /**
     * Sensor timestamp of the first processed frame; zero means it has not been set yet.
     */
    private var startTimeNanos: Long = 0L
    private var frameId: Int = 0
    private var frameMetricsCounter = 0

    // Processing rate limiter — target 30fps.
    // Surplus camera frames are dropped before Bitmap conversion.
    private var lastProcessedTimestampMs = -1L
    /**
     * With the 0.95 factor the real threshold is 31.35 ms: at 60 fps frames arrive about 16.7 ms
     * apart, so roughly every second frame is kept.
     */
    private val processingIntervalMs = 33  // 1000/30 = 33ms

    // FPS tracking
    private var captureFrameCount = 0
    private var captureLastResetMs = 0L
    private var poseFrameCount = 0
    private var poseLastResetMs = 0L

    // Pose FPS validation: 0=waiting for first pose, 1=first seen, 2=checked
    private var poseFpsCheckState = 0

    // Activation
    private val _isActivated = MutableStateFlow(false)
    val isActivated: StateFlow<Boolean> = _isActivated.asStateFlow()

    // Detected stroke cycles
    private val _detectedCycles = MutableSharedFlow<StrokeCycle>(extraBufferCapacity = 16)
    /**
     * With no active collector, emitted cycles are dropped rather than queued.
     */
    val detectedCycles: SharedFlow<StrokeCycle> = _detectedCycles.asSharedFlow()

    private var dominantHand = DominantHand.RIGHT

    // Debug metrics
    private val _captureFps = MutableStateFlow(0f)
    val captureFps: StateFlow<Float> = _captureFps.asStateFlow()

    private val _poseFps = MutableStateFlow(0f)
    val poseFps: StateFlow<Float> = _poseFps.asStateFlow()

    private val _resolution = MutableStateFlow("")
    val resolution: StateFlow<String> = _resolution.asStateFlow()

    // Emits when pose FPS is too low
    private val _poseTooSlow = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * The one-slot buffer lets tryEmit succeed without suspending when a collector is slow.
     */
    val poseTooSlow: SharedFlow<Unit> = _poseTooSlow.asSharedFlow()

    /**
     * The detector may not exist yet; in that case it picks up sessionLogger when processFrame
     * creates it.
     */
    fun setSessionLogger(logger: com.landato.player.swing.SessionLogger?) {
        sessionLogger = logger
        strokeCycleDetector?.logger = logger
    }

    /**
     * LIVE_STREAM mode requires the result listener, so every detection result reaches
     * handlePoseResult on MediaPipe's callback thread rather than being returned from detectAsync.
     */
    fun initialize(dominantHand: DominantHand, sessionLogger: com.landato.player.swing.SessionLogger? = null) {
        this.dominantHand = dominantHand
        this.sessionLogger = sessionLogger

        val baseOptions = BaseOptions.builder()
            .setModelAssetPath("pose_landmarker_lite.task")
            .build()

        val options = PoseLandmarker.PoseLandmarkerOptions.builder()
            .setBaseOptions(baseOptions)
            .setRunningMode(RunningMode.LIVE_STREAM)
            .setNumPoses(1)
            .setMinPoseDetectionConfidence(0.5f)
            .setMinPosePresenceConfidence(0.5f)
            .setMinTrackingConfidence(0.5f)
            .setResultListener { result, _ ->
                handlePoseResult(result)
            }
            .setErrorListener { e ->
                e.printStackTrace()
            }
            .build()

        poseLandmarker = PoseLandmarker.createFromOptions(context, options)
    }

    @androidx.annotation.OptIn(androidx.camera.camera2.interop.ExperimentalCamera2Interop::class)
    fun startCamera(lifecycleOwner: LifecycleOwner, previewView: PreviewView) {
        android.util.Log.w("CameraManager", "startCamera called")

        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)

        // Runs on the main thread once the provider future completes; all camera setup happens
        // inside this callback.
        cameraProviderFuture.addListener({
            android.util.Log.w("CameraManager", "CameraProvider ready")
            val cameraProvider = cameraProviderFuture.get()

            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)

            // Configure analysis resolution and FPS via Camera2Interop
            val analysisBuilder = ImageAnalysis.Builder()
                .setTargetResolution(Size(1280, 720))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)

            // Find the highest FPS range ≤120 on the back camera
            try {
                val camManager = context.getSystemService(android.content.Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager
                // Looks up the first back-facing camera through Camera2 only to read its supported
                // FPS ranges.
                val camId = camManager.cameraIdList.firstOrNull { id ->
                    val chars = camManager.getCameraCharacteristics(id)
                    chars.get(android.hardware.camera2.CameraCharacteristics.LENS_FACING) ==
                        android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK
                }
                if (camId != null) {
                    val chars = camManager.getCameraCharacteristics(camId)
                    val fpsRanges = chars.get(android.hardware.camera2.CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                    // Select range with highest max FPS ≤120; first one wins on a tie
                    val bestRange = fpsRanges
                        ?.filter { it.upper <= 120 }
                        ?.maxByOrNull { it.upper }
                    if (bestRange != null) {
                        android.util.Log.w("CameraManager", "Selected FPS range: $bestRange")
                        androidx.camera.camera2.interop.Camera2Interop.Extender(analysisBuilder)
                            .setCaptureRequestOption(
                                android.hardware.camera2.CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                                bestRange
                            )
                    }
                }
            } catch (_: Exception) {
                // FPS range selection is best-effort — don't fail camera setup
            }

            val imageAnalysis = analysisBuilder.build()

            imageAnalysis.setAnalyzer(analysisExecutor) { imageProxy ->
                processFrame(imageProxy)
            }

            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            try {
                // Removing earlier use cases lets startCamera be called again without binding
                // duplicate preview or analysis streams.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(
                    lifecycleOwner,
                    cameraSelector,
                    preview,
                    imageAnalysis
                )
                android.util.Log.w("CameraManager", "Camera bound to lifecycle successfully")
            } catch (e: Exception) {
                android.util.Log.w("CameraManager", "Failed to bind camera", e)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Every path must close imageProxy; under KEEP_ONLY_LATEST, CameraX delivers no new frame
     * until the current one is closed.
     */
    private fun processFrame(imageProxy: ImageProxy) {
        // Frame timestamp in milliseconds
        val frameTimestampMs = imageProxy.imageInfo.timestamp / 1_000_000

        // Update capture FPS (counts all incoming frames before skipping)
        val nowMs = System.currentTimeMillis()
        captureFrameCount++
        if (captureLastResetMs == 0L) captureLastResetMs = nowMs
        val captureElapsed = nowMs - captureLastResetMs
        if (captureElapsed >= 1000) {
            // Example: 62 frames over 1033 ms gives 62 × 1000 / 1033 ≈ 60.0 fps.
            _captureFps.value = captureFrameCount * 1000f / captureElapsed
            captureFrameCount = 0
            captureLastResetMs = nowMs
        }

        // Skip frames to target ~30fps
        if (lastProcessedTimestampMs >= 0 && frameTimestampMs - lastProcessedTimestampMs < processingIntervalMs * 0.95) {
            imageProxy.close()
            return
        }
        // Kept frames are therefore at least 31.35 ms apart, which keeps the timestamps passed to
        // detectAsync strictly increasing, as live-stream mode expects.
        lastProcessedTimestampMs = frameTimestampMs

        // Initialize stroke cycle detector on first processed frame
        if (strokeCycleDetector == null) {
            val width = imageProxy.width
            val height = imageProxy.height
            android.util.Log.w("CameraManager", "Actual camera resolution: ${width}x${height}")
            _resolution.value = "${width}x${height}"
            strokeCycleDetector = StrokeCycleDetector(
                dominantHand = dominantHand,
                frameWidth = width.toFloat(),
                frameHeight = height.toFloat()
            ).also { detector ->
                detector.logger = sessionLogger
                detector.onActivationChanged = { active ->
                    _isActivated.value = active
                }
            }
        }

        if (startTimeNanos == 0L) {
            startTimeNanos = imageProxy.imageInfo.timestamp
        }

        // Example: a frame 2.5 × 10⁹ ns after the first one gets 2.5 seconds.
        val sensorTimestampSeconds = (imageProxy.imageInfo.timestamp - startTimeNanos) / 1_000_000_000.0

        // Pre-increment, so the first processed frame has id 1.
        val currentFrameId = ++frameId

        val bitmap = imageProxy.toBitmap()

        // The same toInt conversion is applied to result.timestampMs() in handlePoseResult, so the
        // two keys agree.
        frameBuffer.addFrame(bitmap, sensorTimestampSeconds, currentFrameId, frameTimestampMs.toInt())

        // Send to MediaPipe
        try {
            val mpImage = BitmapImageBuilder(bitmap).build()
            // The safe call quietly skips detection when initialize has not run or stop has closed
            // the landmarker.
            poseLandmarker?.detectAsync(mpImage, frameTimestampMs)
        } catch (e: Exception) {
            // Detection errors are ignored for this frame
        }

        imageProxy.close()
    }

    /**
     * Called once per detection result, on MediaPipe's callback thread, so these counters are
     * touched by a different thread than processFrame's.
     */
    private fun handlePoseResult(result: PoseLandmarkerResult) {
        // Update pose FPS
        val nowMs = System.currentTimeMillis()
        poseFrameCount++
        if (poseLastResetMs == 0L) poseLastResetMs = nowMs
        val poseElapsed = nowMs - poseLastResetMs
        if (poseElapsed >= 1000) {
            val fps = poseFrameCount * 1000f / poseElapsed
            _poseFps.value = fps
            poseFrameCount = 0
            poseLastResetMs = nowMs

            // Validate pose FPS on the window after the first non-zero one
            when (poseFpsCheckState) {
                0 -> if (fps > 0f) poseFpsCheckState = 1  // skip first pose window (warmup)
                1 -> {
                    poseFpsCheckState = 2
                    if (fps < 20f) {
                        android.util.Log.w("CameraManager", "Pose FPS too low: $fps — aborting session")
                        _poseTooSlow.tryEmit(Unit)
                    }
                }
            }
        }

        // Get pose observation
        val landmarks = result.landmarks()
        // No person was found in this frame, so neither the buffer nor the detector is updated.
        if (landmarks.isEmpty()) return

        val observation = MediaPipePoseObservation(result)

        // Get the stored frame data matched by timestamp
        val (matchedTimestamp, matchedFrameId) = frameBuffer.updatePoseObservation(result.timestampMs().toInt(), observation)
            ?: return

        // Counts only matched results, so at about 30 poses per second metrics are logged roughly
        // once per second.
        frameMetricsCounter++
        if (frameMetricsCounter % 30 == 0) {
            sessionLogger?.logFrameMetrics(
                frameId = matchedFrameId,
                isActivated = _isActivated.value,
                shoulderToHip = strokeCycleDetector?.currentShoulderToHipDistance
            )
        }

        // Feed to stroke cycle detector
        scope.launch {
            // The detector is read when the coroutine runs; if it is still null at that point, the
            // observation is dropped.
            val detector = strokeCycleDetector ?: return@launch
            val cycles = detector.processFrame(
                poseObservation = observation,
                timestamp = matchedTimestamp,
                frameId = matchedFrameId
            )
            for (cycle in cycles) {
                _detectedCycles.emit(cycle)
            }
        }
    }

    /**
     * The landmarker is closed before the executors shut down; frames and callbacks already under
     * way still see a null landmarker and a reset detector.
     */
    fun stop() {
        frameBuffer.clear()
        poseLandmarker?.close()
        poseLandmarker = null
        strokeCycleDetector?.reset()
        analysisExecutor.shutdown()
        detectionExecutor.shutdown()
    }
}
