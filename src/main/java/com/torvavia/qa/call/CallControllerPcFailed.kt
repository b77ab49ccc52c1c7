package com.torvavia.qa.call

internal fun CallController.pcFailed() {
    // A failed peer connection ends the call with the same reason the watchdog uses.
    hangup("ended")
}
