package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Milestone
import com.torvavia.qa.data.Net
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun closeMilestoneAction(
    scope: kotlinx.coroutines.CoroutineScope,
    m: Milestone,
    list: MutableState<List<Milestone>?>,
) {
    scope.launch {
        // The list reloads after the update call returns or fails, so the row shows the server's
        // state either way.
        runCatching { Net.api.updateMilestone(m.id, buildJsonObject { put("status", "closed") }) }; reloadMilestones(
            scope,
            list
        )
    }
}
