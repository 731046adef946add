package com.landato.shared.ui

/** Where a voice recording stands: nothing yet, recording now, or recorded and ready to send. */
enum class RecordingState { IDLE, RECORDING, RECORDED }
