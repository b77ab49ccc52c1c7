/*
 * Starts plan pid, then starts a run for feature with the selected configuration. It passes the
 * new run id to onRun or sets a failure message.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Feature
import com.torvavia.qa.data.Net
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class StartRunRequest(
    private val pid: Int,
    private val onRun: (Int) -> Unit,
    private val selectedConfig: MutableState<Int?>,
    private val feature: Feature,
    private val msg: MutableState<String?>,
) {
    suspend fun run() {
        // The startPlan result is ignored, so a failure here does not stop the startRun attempt.
        runCatching { Net.api.startPlan(pid, buildJsonObject { }) }
        val cid = selectedConfig.value
        val rr = runCatching {
            // config_id is sent only when a configuration is selected. With none selected, the
            // body is an empty object.
            Net.api.startRun(feature.id, buildJsonObject { if (cid != null) put("config_id", cid) })
        }.getOrNull()
        // A thrown error, a null body or a missing run_id all give null.
        val runId = rr?.body()?.run_id
        if (runId != null) onRun(runId) else msg.value = "Could not start run."
    }
}
