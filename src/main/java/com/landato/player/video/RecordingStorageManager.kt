package com.landato.player.video

import android.content.Context
import android.graphics.Bitmap
import java.io.File

class RecordingStorageManager(private val context: Context) {
    fun saveRecording(videoFile: File, thumbnail: Bitmap, strokeType: String, hand: String): SwingRecording = TODO()
    fun loadRecordings(): List<SwingRecording> = TODO()
}
