package com.landato.player.coaching

// 50 MB upload limit for clips
private const val MAX_FILE_SIZE_BYTES = 50 * 1024 * 1024L
/**
 * Log tag, within the 23-character limit older Android releases enforce.
 */
private const val TAG = "SendClipVM"
