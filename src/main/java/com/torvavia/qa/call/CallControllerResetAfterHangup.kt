package com.torvavia.qa.call

import kotlinx.coroutines.delay

internal suspend fun CallController.resetAfterHangup() {
    delay(3000)
    // The status is checked again so that a call started during the 3 s wait is not reset.
    if (state.status == CallStatus.ENDED) resetToIdle()
}
