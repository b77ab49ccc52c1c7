package com.torvavia.qa.call

/**
 * Shorthand for hangup with the fixed reason "ended".
 */
internal suspend fun CallController.hangupEnded() = hangup("ended")
