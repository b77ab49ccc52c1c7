package com.torvavia.qa.call

import com.torvavia.qa.data.Net

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal suspend fun endCall(cid: Int, reason: String) {
    // Network errors are swallowed, so callers never see a failure.
    runCatching { Net.api.callEnd(buildJsonObject { put("call_id", JsonPrimitive(cid)); put("reason", JsonPrimitive(reason)) }) }
}
