package com.landato.player.coaching

// Default content type of the coach list items.
internal val coachPickerDefaultContentType: (Any?) -> Any? = { null }
