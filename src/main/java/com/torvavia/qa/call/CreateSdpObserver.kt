package com.torvavia.qa.call

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription

/** One-shot createOffer/createAnswer bridge. */
internal class CreateSdpObserver(private val cont: CancellableContinuation<SessionDescription>) : SdpObserver {
    /**
     * The isActive check stops a late or repeated callback from resuming twice, which would throw.
     */
    override fun onCreateSuccess(desc: SessionDescription) { if (cont.isActive) cont.resume(desc) }
    override fun onCreateFailure(err: String?) { if (cont.isActive) cont.resumeWithException(RuntimeException("create sdp: $err")) }
    /**
     * The set callbacks do nothing because this observer only serves create calls.
     */
    override fun onSetSuccess() {}
    override fun onSetFailure(err: String?) {}
}
