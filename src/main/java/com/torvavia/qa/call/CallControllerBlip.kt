package com.torvavia.qa.call

import android.media.AudioManager
import android.media.ToneGenerator

import kotlinx.coroutines.delay

/** A short beep; any failure of the tone generator is ignored. */
internal suspend fun blip() {
    val tone = runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 70) }.getOrNull() ?: return
    runCatching { tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 250) }
    // Waiting past the 250 ms tone keeps release from cutting it short.
    delay(500)
    runCatching { tone.release() }
}
