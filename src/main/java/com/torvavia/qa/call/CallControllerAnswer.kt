package com.torvavia.qa.call

import android.util.Log

import com.torvavia.qa.data.Net

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Callee: tell the backend we accepted, then set up WebRTC and send the offer. */
internal suspend fun CallController.answerCall(cid: Int) {
    // A failed answer POST is only logged; audio and WebRTC setup still go ahead.
    runCatching { Net.api.callAnswer(buildJsonObject { put("call_id", JsonPrimitive(cid)) }) }
        .onFailure { Log.w("QaCall", "answer POST failed", it) }
    setupAudioMode()
    if (!createPeerConnectionAndAudio()) return hangup("ended")
    val pc = this.pc ?: return hangup("ended")
    val offer = runCatching { createSdp(pc, true) }.getOrNull() ?: return hangup("ended")
    // A failure to set the local description is ignored; the offer is still sent.
    runCatching { setSdp(pc, true, offer) }
    sendSignal("offer", sdpPayload("offer", offer.description))
}
