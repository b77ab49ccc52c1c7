package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Milestone
import com.torvavia.qa.data.Net
import kotlinx.coroutines.launch

fun deleteMilestoneAction(
    scope: kotlinx.coroutines.CoroutineScope,
    m: Milestone,
    list: MutableState<List<Milestone>?>,
) {
    // Reload follows the delete, and a failed delete too.
    scope.launch { runCatching { Net.api.deleteMilestone(m.id) }; reloadMilestones(scope, list) }
}
