package com.torvavia.qa.call

import android.util.Log
import com.torvavia.qa.data.Net
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun CallController.sendSignal(cid: Int, kind: String, payload: JsonElement) {
    // Failures are logged, not thrown, so a lost signal never aborts the caller.
    runCatching {
        Net.api.callSignal(buildJsonObject {
            put("call_id", cid)
            put("kind", kind)
            put("payload", payload)
        })
    }.onFailure { Log.w("QaCall", "signal '$kind' send failed", it) }
}
