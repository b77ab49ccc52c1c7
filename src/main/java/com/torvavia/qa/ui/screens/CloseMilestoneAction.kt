package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Milestone
import com.torvavia.qa.data.Net
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun CloseMilestoneAction(
    scope: kotlinx.coroutines.CoroutineScope,
    m: Milestone,
    list: MutableState<List<Milestone>?>,
) {
    scope.launch {
        // The list reloads only after the update call returns; if that call throws, reloading is
        // skipped.
        Net.api.updateMilestone(m.id, buildJsonObject { put("status", "closed") }); reloadMilestones(
            scope,
            list
        )
    }
}
