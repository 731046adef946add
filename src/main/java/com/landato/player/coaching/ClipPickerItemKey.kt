package com.landato.player.coaching

import com.landato.player.video.SwingRecording

// Maps a list index to the key of the recording at that index.
internal fun clipPickerItemKey(
    key: (SwingRecording) -> Any,
    items: List<SwingRecording>,
): (Int) -> Any = { index ->
    key(items[index])
}
