/*
 * Holds the practice screen's state as StateFlows (dominant hand, stroke type, model readiness and
 * a recording count) and derives the camera position from stroke type and hand. initializeCamera
 * opens a session log on the calling thread, then builds and initializes a CameraManager on the IO
 * dispatcher, publishing it and setting readiness only if that succeeds. stopCamera, also run from
 * onCleared, ends the log, stops the camera and clears readiness, so a later initializeCamera can
 * start over.
 */
package com.landato.player.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.landato.player.camera.CameraManager
import com.landato.player.swing.CameraPosition
import com.landato.player.swing.DominantHand
import com.landato.player.swing.SessionLogger
import com.landato.player.swing.StrokeType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PracticeViewModel(private val context: Context) : ViewModel() {

    /**
     * Set from the IO coroutine only after initialize returns, so it stays null while setup is
     * running, after a failed setup and after stopCamera.
     */
    var cameraManager: CameraManager? = null
        private set

    private var sessionLogger: SessionLogger? = null

    /**
     * Kept so that a second initializeCamera call made while setup is still running is skipped.
     */
    private var setupJob: Job? = null

    private val _dominantHand = MutableStateFlow(DominantHand.RIGHT)
    val dominantHand: StateFlow<DominantHand> = _dominantHand.asStateFlow()

    private val _strokeType = MutableStateFlow(StrokeType.FOREHAND)
    val strokeType: StateFlow<StrokeType> = _strokeType.asStateFlow()

    private val _isModelReady = MutableStateFlow(false)
    val isModelReady: StateFlow<Boolean> = _isModelReady.asStateFlow()

    private val _recordingCount = MutableStateFlow(0)
    val recordingCount: StateFlow<Int> = _recordingCount.asStateFlow()

    // Camera position derived from stroke type + dominant hand
    val cameraPosition: StateFlow<CameraPosition> = combine(
        _strokeType, _dominantHand
    ) { stroke, hand ->
        stroke.cameraPosition(hand)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = StrokeType.FOREHAND.cameraPosition(DominantHand.RIGHT)
    )

    fun setDominantHand(hand: DominantHand) {
        _dominantHand.value = hand
    }

    fun setStrokeType(type: StrokeType) {
        _strokeType.value = type
    }

    fun initializeCamera() {
        // Either flag, or a setup still running, counts as initialized. stopCamera clears both
        // flags, so a later call starts a fresh session and camera.
        if (cameraManager != null || _isModelReady.value || setupJob?.isActive == true) {
            android.util.Log.w("PracticeVM", "initializeCamera skipped: already initialized")
            return
        }

        // Start session logging
        sessionLogger?.endSession()
        // The logger is created before the coroutine launches so initialize receives it; the names
        // are lowercased enum names, so FOREHAND and RIGHT are logged as forehand and right.
        sessionLogger = SessionLogger(context).also {
            it.startSession(_strokeType.value.name.lowercase(), _dominantHand.value.name.lowercase())
        }

        android.util.Log.w("PracticeVM", "initializeCamera starting...")
        // The hand passed to initialize is read when the coroutine runs, so later setDominantHand
        // calls do not reach this camera.
        setupJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val cm = CameraManager(context)
                cm.initialize(_dominantHand.value, sessionLogger)
                cameraManager = cm
                _isModelReady.value = true
                android.util.Log.w("PracticeVM", "initializeCamera success, isModelReady=true")
            } catch (e: Exception) {
                android.util.Log.w("PracticeVM", "initializeCamera failed", e)
                // On failure cameraManager stays null, so a later initializeCamera call can try
                // again; the session logger stays set until stopCamera.
                _isModelReady.value = false
            }
        }
    }

    fun incrementRecordingCount() {
        _recordingCount.value++
    }

    fun resetSession() {
        // Clears only the count; the camera and session logger are left running.
        _recordingCount.value = 0
    }

    /**
     * Every step is null-checked, so calling this again, or before any setup, only sets readiness
     * to false.
     */
    fun stopCamera() {
        sessionLogger?.endSession()
        sessionLogger = null
        cameraManager?.stop()
        cameraManager = null
        _isModelReady.value = false
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the logger and camera together with the ViewModel.
        stopCamera()
    }
}
