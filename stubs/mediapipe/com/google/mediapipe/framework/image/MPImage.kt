// Stand-in of MediaPipe Tasks (not served by any registry here): only the members the app calls.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

open class MPImage internal constructor(val bitmap: Bitmap)

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build(): MPImage = MPImage(bitmap)
}
