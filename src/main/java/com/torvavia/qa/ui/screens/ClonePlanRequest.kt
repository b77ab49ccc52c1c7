/*
 * Asks the server to clone plan pid with an empty JSON body, then puts a success or failure
 * message in msg.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Net
import kotlinx.serialization.json.buildJsonObject

internal class ClonePlanRequest(private val pid: Int, private val msg: MutableState<String?>) {
    suspend fun run() {
        // A thrown error and an unsuccessful response both show the same failure text.
        val r = runCatching { Net.api.clonePlan(pid, buildJsonObject { }) }.getOrNull()
        msg.value = if (r != null && r.isSuccessful) "Plan cloned ✓" else "Clone failed."
    }
}
