/*
 * Converts the chosen range from seconds to milliseconds and has the view model trim the video,
 * returning its result or null.
 */
package com.landato.player.coaching

import androidx.compose.runtime.MutableState
import kotlin.ranges.ClosedFloatingPointRange

class TrimVideoTask(
    private val viewModel: SendClipViewModel,
    private val videoPath: String,
    private val range: MutableState<ClosedFloatingPointRange<Float>>,
) {
    suspend operator fun invoke(): String? {
        // toLong truncates, so 2.5005 gives 2500.
        val startMs = (range.value.start * 1000).toLong()
        val endMs = (range.value.endInclusive * 1000).toLong()
        return viewModel.trimVideo(videoPath, startMs, endMs)
    }
}
