package com.landato.player.coaching

import com.landato.player.video.SwingRecording

// Maps a list index to the content type of the recording at that index.
internal fun clipPickerItemContentType(
    contentType: (SwingRecording) -> Any?,
    items: List<SwingRecording>,
): (Int) -> Any? = { index ->
    contentType(items[index])
}
