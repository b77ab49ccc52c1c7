package com.torvavia.qa.call

import android.media.ToneGenerator
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CallController.startRing(gen: ToneGenerator) {
    coroutineScope {
        runCatching {
            while (isActive) {
                // ring only while the call is still ringing or incoming
                val status = state.status
                if (status != CallStatus.RINGING && status != CallStatus.INCOMING) break
                // A failed tone is ignored so the loop keeps ringing.
                runCatching { gen.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1200) }
                // startTone returns at once, so a 1.2 s tone starts every 3 s.
                delay(3000)
            }
        }
    }
}
