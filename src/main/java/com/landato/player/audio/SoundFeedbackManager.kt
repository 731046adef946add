package com.landato.player.audio

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator

/** The short beep that tells the player a stroke was caught and saved. */
class SoundFeedbackManager(context: Context) {
    private var toneGenerator: ToneGenerator? = null

    fun playStrokeSound() {
        val generator = toneGenerator ?: ToneGenerator(AudioManager.STREAM_MUSIC, 80).also { toneGenerator = it }
        generator.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
    }

    fun release() {
        toneGenerator?.release()
        toneGenerator = null
    }
}
