/*
 * Runs the trim on the IO dispatcher, then resumes in the caller's context to clear isTrimming and
 * pass the trimmed path to onTrimmed. On a null result only the flag resets and no callback fires.
 */
package com.landato.player.coaching

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.ranges.ClosedFloatingPointRange

class VideoTrimSubmitAction(
    private val onTrimmed: (String) -> Unit,
    private val viewModel: SendClipViewModel,
    private val videoPath: String,
    private val range: MutableState<ClosedFloatingPointRange<Float>>,
    private val isTrimming: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        val trimmed = withContext(Dispatchers.IO) {
            TrimVideoTask(viewModel, videoPath, range).invoke()
        }
        isTrimming.value = false
        if (trimmed != null) onTrimmed(trimmed)
    }
}
