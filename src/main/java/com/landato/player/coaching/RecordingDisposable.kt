/*
 * Cleans up a recording when a Compose effect is disposed: it releases the held MediaRecorder and
 * deletes the output file unless the state is RECORDED. All three values are read from
 * MutableState when dispose runs, so the latest ones apply.
 */
package com.landato.player.coaching

import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.landato.shared.ui.RecordingState
import java.io.File

internal class RecordingDisposable(
    private val mediaRecorder: MutableState<MediaRecorder?>,
    private val recordingState: MutableState<RecordingState>,
    private val outputFile: MutableState<File?>
) : DisposableEffectResult {
    override fun dispose() {
        mediaRecorder.value?.release()
        // Only a finished recording keeps its file
        if (recordingState.value != RecordingState.RECORDED) {
            outputFile.value?.delete()
        }
    }
}
