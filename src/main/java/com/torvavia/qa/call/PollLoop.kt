package com.torvavia.qa.call

import android.util.Log
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CallController.pollLoop() {
    while (currentCoroutineContext().isActive) {
        // A failing tick is only logged; polling continues every 2 seconds until cancelled.
        runCatching { pollTick() }.onFailure { Log.w("QaCall", "poll tick failed", it) }
        delay(2000)
    }
}
