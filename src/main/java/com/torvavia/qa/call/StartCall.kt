package com.torvavia.qa.call

import android.util.Log
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.optInt
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun CallController.startCall(toEmail: String, toName: String) {
    val response = runCatching {
        Net.api.callStart(buildJsonObject {
            put("to", toEmail)
            put("to_name", toName)
        })
    }.getOrNull()
    val body = response?.body()
    // A network error, a non-2xx response or an empty body all return to idle.
    if (response == null || !response.isSuccessful || body == null) {
        Log.w("QaCall", "callStart rejected (code=${response?.code()})")
        resetToIdle()
        return
    }
    val callId = body.optInt("call_id")
    // The id is kept only if the call is still ringing and has no id yet.
    if (state.status == CallStatus.RINGING && state.callId == 0) {
        update { it.copy(callId = callId) }
        return
    }
    // the outgoing call is no longer wanted: cancel it on the server
    if (callId != 0) {
        runCatching {
            Net.api.callEnd(buildJsonObject {
                put("call_id", callId)
                put("reason", "cancelled")
            })
        }
    }
}
