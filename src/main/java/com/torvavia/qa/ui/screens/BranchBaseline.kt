/*
 * Asks the server to branch a baseline under a new name, then either clears the branch selection
 * and reloads the list, or stores the error text for display.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState

import com.torvavia.qa.data.Baseline
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.errorText

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// --- Branch ---

internal suspend fun branchBaseline(src: Baseline, name: MutableState<String>,
                                   branchOf: MutableState<Baseline?>, scope: CoroutineScope,
                                   appId: MutableState<String>, list: MutableState<List<Baseline>?>,
                                   err: MutableState<String>) {
    // The name is trimmed, so surrounding spaces never reach the request.
    val r = Net.api.branchBaseline(
        src.id, buildJsonObject { put("name", name.value.trim()) }
    )
    if (r.isSuccessful) { branchOf.value = null; reloadBaselines(scope, appId, list) }
    else err.value = errorText(r)
}
