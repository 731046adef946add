// Stand-in of MediaPipe Tasks (not served by any registry here): only the members the app calls.
package com.google.mediapipe.tasks.core

class BaseOptions private constructor(val modelAssetPath: String?) {
    class Builder {
        private var modelAssetPath: String? = null
        fun setModelAssetPath(path: String) = apply { modelAssetPath = path }
        fun build() = BaseOptions(modelAssetPath)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
