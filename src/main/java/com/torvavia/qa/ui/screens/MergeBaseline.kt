/*
 * Sends a merge request for one baseline into a target, carrying per-case conflict choices, then
 * clears the busy flag and either runs the merged and dismiss callbacks or stores the error text.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.torvavia.qa.data.Baseline
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.errorText

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

// --- Merge ---

internal suspend fun performMerge(
    src: Baseline, onMerged: () -> Unit, onDismiss: () -> Unit,
    into: MutableState<Int>, resolutions: SnapshotStateMap<Int, String>,
    busy: MutableState<Boolean>, err: MutableState<String>
) {
    val body: JsonObject = buildJsonObject {
        put("into", into.value)
        putJsonObject("resolutions") {
            // JSON object keys must be strings, so case 12 with choice v becomes "12": v.
            resolutions.forEach { (caseId, keep) -> put(caseId.toString(), keep) }
        }
    }
    val r = Net.api.mergeBaseline(src.id, body)
    busy.value = false
    if (r.isSuccessful) { onMerged(); onDismiss() }
    else err.value = errorText(r)
}
