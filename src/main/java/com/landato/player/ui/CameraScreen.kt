/*
 * Shows a landscape camera screen that detects strokes and saves a short clip of each one. On
 * entry it asks for camera permission. The preview starts only once permission is granted and the
 * view model reports the model ready. Each cycle emitted by the camera manager plays a sound. Its
 * buffered frames are then composed into a video with a thumbnail, saved on the IO dispatcher, and
 * counted in the view model. The permission result and the pose-speed warning both write into the
 * shared local cameraError state, which drives the red banner. An overlay shows capture and pose
 * frame rates and the resolution.
 */
package com.landato.player.ui

import android.Manifest
import android.app.Activity
import android.content.pm.ActivityInfo
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.LifecycleOwner

import com.landato.player.R
import com.landato.player.audio.SoundFeedbackManager
import com.landato.player.video.RecordingStorageManager
import com.landato.player.video.SwingVideoComposer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

private const val TAG = "CameraScreen"

/**
 * The view model is scoped to the hosting activity by casting LocalContext to ComponentActivity,
 * so screens using the same activity see the same state. The cast throws if the context is not a
 * ComponentActivity.
 */
@Composable
fun CameraScreen(
    onBack: () -> Unit,
    viewModel: PracticeViewModel = koinViewModel(viewModelStoreOwner = LocalContext.current as ComponentActivity),
    recordingStorage: RecordingStorageManager = koinInject(),
    soundFeedbackManager: SoundFeedbackManager = koinInject()
) {
    val context = LocalContext.current
    val lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()

    val recordingCount by viewModel.recordingCount.collectAsState()
    val dominantHand by viewModel.dominantHand.collectAsState()
    val strokeType by viewModel.strokeType.collectAsState()
    val isModelReady by viewModel.isModelReady.collectAsState()

    // Stays false until the permission callback runs, so the preview is never created before the
    // user answers the prompt.
    var hasCameraPermission by remember { mutableStateOf(false) }
    var cameraError by remember { mutableStateOf<String?>(null) }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        Log.w(TAG, "Camera permission granted=$granted")
        // A later grant does not clear a cameraError that was set earlier, so the banner stays
        // until something resets it.
        hasCameraPermission = granted
        if (!granted) {
            cameraError = context.getString(R.string.camera_permission_needed)
        }
    }

    // Read on every recomposition; the effects keyed on it restart when it changes, for example
    // from null to an instance.
    val cameraManager = viewModel.cameraManager

    // Log state on every recomposition
    Log.w(TAG, "Compose: hasPermission=$hasCameraPermission, isModelReady=$isModelReady, cameraManager=${cameraManager != null}")

    // Force landscape orientation while the camera screen is shown
    DisposableEffect(Unit) {
        // The as? cast means a context that is not an Activity simply skips the orientation
        // change.
        val activity = context as? Activity
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        onDispose {
            // Restores portrait on leaving, not whatever orientation was set before.
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    // Keyed on Unit, so the permission is requested once each time the screen enters composition.
    LaunchedEffect(Unit) {
        permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    DisposableEffect(Unit) {
        // Releases the sound manager when the screen leaves composition.
        onDispose { soundFeedbackManager.release() }
    }

    LaunchedEffect(cameraManager) {
        // Every emission shows the slow-pose error and stops the camera. The collection runs until
        // the effect is cancelled.
        viewModel.cameraManager?.poseTooSlow?.collect {
            cameraError = context.getString(R.string.pose_too_slow)
            viewModel.stopCamera()
        }
    }

    LaunchedEffect(cameraManager) {
        // Returns when there is no manager yet; because the effect is keyed on cameraManager, it
        // runs again once one appears.
        val cm = viewModel.cameraManager ?: return@LaunchedEffect
        // One composer is created per collection run and reused for every detected stroke.
        val videoComposer = SwingVideoComposer(context)

        cm.detectedCycles.collect { stroke ->
            soundFeedbackManager.playStrokeSound()

            // Compose and save the clip off the main thread
            scope.launch(Dispatchers.IO) {
                try {
                    // Copies the buffered frames between the stroke's start and end times; an
                    // empty result means nothing was buffered, so no clip is made.
                    val frames = cm.frameBuffer.copyFramesForCycle(
                        stroke.startTime,
                        stroke.endTime
                    )
                    if (frames.isEmpty()) return@launch

                    val videoFile = videoComposer.compose(frames, stroke)
                    if (videoFile != null) {
                        val thumb = videoComposer.generateThumbnail(frames)
                        // Without a thumbnail the composed video file is deleted, so no video is
                        // kept without its thumbnail.
                        if (thumb == null) {
                            videoFile.delete()
                            return@launch
                        }
                        // Stroke type and hand are saved as their enum names in lowercase.
                        recordingStorage.saveRecording(
                            videoFile,
                            thumb,
                            strokeType.name.lowercase(),
                            dominantHand.name.lowercase()
                        )
                        // Bitmaps are recycled only after saveRecording has used them.
                        thumb.recycle()
                        frames.forEach { it.bitmap.recycle() }

                        // The count rises only after a recording is saved.
                        viewModel.incrementRecordingCount()
                    }
                } catch (e: Exception) {
                    // A failure ends only this clip's job; the collector keeps receiving strokes.
                    e.printStackTrace()
                }
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // Both conditions must hold before the preview view is created.
        if (hasCameraPermission && isModelReady) {
            if (cameraManager != null) {
                Log.w(TAG, "Starting AndroidView with camera preview")
                AndroidView(
                    factory = { ctx ->
                        Log.w(TAG, "AndroidView factory: creating PreviewView")
                        PreviewView(ctx).apply {
                            scaleType = PreviewView.ScaleType.FILL_CENTER
                            Log.w(TAG, "Calling cameraManager.startCamera()")
                            // The factory runs once when the AndroidView is created, so
                            // startCamera binds the camera to this PreviewView and lifecycle owner
                            // a single time per view.
                            cameraManager.startCamera(lifecycleOwner, this)
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                Log.w(TAG, "WARN: cameraManager is null despite isModelReady=true")
            }
        } else {
            Log.w(TAG, "Waiting: hasPermission=$hasCameraPermission, isModelReady=$isModelReady")
        }

        // The banner is drawn over the preview at the top centre for as long as cameraError is
        // non-null.
        cameraError?.let { error ->
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 48.dp)
                    .background(Color.Red.copy(alpha = 0.8f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                Text(
                    text = error,
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        // Leaving through onBack lets the onDispose blocks restore portrait and release sound.
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(16.dp)
                .size(40.dp)
                .background(Color.Black.copy(alpha = 0.5f), CircleShape)
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.back),
                tint = Color.White
            )
        }

        // The overlay appears only when a camera manager exists, since its flows come from it.
        cameraManager?.let { cm ->
            val captureFps by cm.captureFps.collectAsState()
            val poseFps by cm.poseFps.collectAsState()
            val resolution by cm.resolution.collectAsState()

            // "%.0f" rounds to a whole number, e.g. 29.6 becomes "30", formatted with the default
            // locale.
            val captureFpsStr = String.format("%.0f", captureFps)
            val poseFpsStr = String.format("%.0f", poseFps)
            val overlayText = "Capture: $captureFpsStr fps\nPose: $poseFpsStr fps\n$resolution"

            Text(
                text = overlayText,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 16.dp, end = 16.dp)
                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = Color.White,
                fontSize = 12.sp,
                lineHeight = 16.sp
            )
        }

        // The badge stays hidden until the first recording has been saved.
        if (recordingCount > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 24.dp)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.9f), RoundedCornerShape(20.dp))
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                Text(
                    text = stringResource(R.string.strokes_detected, recordingCount),
                    color = Color.White,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }
    }
}
