// Stand-in of MediaPipe Tasks (not served by any registry here): only the members the app calls.
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE, VIDEO, LIVE_STREAM }
