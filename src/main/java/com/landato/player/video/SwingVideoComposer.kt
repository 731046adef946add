package com.landato.player.video

import android.content.Context
import android.graphics.Bitmap
import com.landato.player.camera.FrameBufferManager
import com.landato.player.swing.StrokeCycle
import java.io.File

class SwingVideoComposer(private val context: Context) {
    fun compose(frames: List<FrameBufferManager.BufferedFrame>, stroke: StrokeCycle): File? = TODO()
    fun generateThumbnail(frames: List<FrameBufferManager.BufferedFrame>): Bitmap? = TODO()
}
