package com.torvavia.qa.call

internal fun CallController.pcConnected() {
    onPcConnected()
}
