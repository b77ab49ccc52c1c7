package com.torvavia.qa.call

/** Where the one call of the app stands. */
enum class CallStatus { IDLE, INCOMING, RINGING, CONNECTING, CONNECTED, ENDED }

/** The call the overlay shows; CallState() is idle. */
data class CallState(
    val status: CallStatus = CallStatus.IDLE,
    val peerName: String = "",
    val callId: Int = 0,
    val muted: Boolean = false,
    val startedAtMs: Long = 0L,
    val endedSecs: Int = 0,
)
