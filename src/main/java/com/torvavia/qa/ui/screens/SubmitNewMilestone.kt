package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Milestone
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.NewMilestone
import com.torvavia.qa.data.errorText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fields are trimmed before sending. If createMilestone throws or is refused (Net.ApiError with the
 * server's message), showNew stays true and no reload runs.
 */
internal suspend fun submitNewMilestone(
    name: MutableState<String>,
    version: MutableState<String>,
    due: MutableState<String>,
    notes: MutableState<String>,
    showNew: MutableState<Boolean>,
    scope: CoroutineScope,
    ms: MutableState<List<Milestone>?>,
) {
    val r = Net.api.createMilestone(NewMilestone(name.value.trim(), version.value.trim(),
        due.value.trim(), notes.value.trim()))
    if (!r.isSuccessful) throw Net.ApiError(r.errorText())
    showNew.value = false
    // Reload the list in the screen's scope
    reloadMilestones(scope, ms)
}
