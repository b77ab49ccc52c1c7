package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Milestone
import com.torvavia.qa.data.Net
import kotlinx.coroutines.launch

fun DeleteMilestoneAction(
    scope: kotlinx.coroutines.CoroutineScope,
    m: Milestone,
    list: MutableState<List<Milestone>?>,
) {
    // Reload follows the delete; an exception from deleteMilestone skips it.
    scope.launch { Net.api.deleteMilestone(m.id); reloadMilestones(scope, list) }
}
