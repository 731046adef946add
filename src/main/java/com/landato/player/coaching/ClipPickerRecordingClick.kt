/*
 * Wraps onSelect into a no-argument click handler bound to one recording.
 */
package com.landato.player.coaching

import com.landato.player.video.SwingRecording

internal fun clipPickerRecordingClick(
    onSelect: (SwingRecording) -> Unit,
    recording: SwingRecording,
): () -> Unit = {
    onSelect(recording)
}
