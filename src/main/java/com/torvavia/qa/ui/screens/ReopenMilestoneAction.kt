package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Milestone
import com.torvavia.qa.data.Net
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun reopenMilestoneAction(
    scope: kotlinx.coroutines.CoroutineScope,
    m: Milestone,
    list: MutableState<List<Milestone>?>,
) {
    scope.launch {
        // Same order as closing: reload waits for the update, and follows a failed one too.
        runCatching { Net.api.updateMilestone(m.id, buildJsonObject { put("status", "open") }) }; reloadMilestones(
            scope,
            list
        )
    }
}
