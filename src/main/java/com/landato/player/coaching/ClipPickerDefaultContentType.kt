package com.landato.player.coaching

// Default content type of the recording list items.
internal val clipPickerDefaultContentType: (Any?) -> Any? = { null }
