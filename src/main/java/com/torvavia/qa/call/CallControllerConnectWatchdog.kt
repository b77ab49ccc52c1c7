package com.torvavia.qa.call

import android.util.Log

import kotlinx.coroutines.delay

internal suspend fun CallController.connectWatchdog() {
    delay(35000)
    // After 35 s, only a call still CONNECTING is hung up.
    if (state.status == CallStatus.CONNECTING) {
        Log.w("QaCall", "connect watchdog fired; ending stalled call")
        hangup("ended")
    }
}
