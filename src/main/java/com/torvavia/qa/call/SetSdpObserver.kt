package com.torvavia.qa.call

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription

/**
 * Only set-description results resume the coroutine; create callbacks are ignored.
 */
class SetSdpObserver(private val cont: CancellableContinuation<Unit>) : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription) {}
    override fun onCreateFailure(err: String?) {}
    override fun onSetSuccess() {
        // The isActive check stops a resume after cancellation or a second resume.
        if (cont.isActive) cont.resume(Unit)
    }
    override fun onSetFailure(err: String?) {
        if (cont.isActive) cont.resumeWithException(RuntimeException("set sdp: $err"))
    }
}
