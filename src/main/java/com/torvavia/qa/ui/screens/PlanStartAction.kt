package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.Plan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject

/** Starts the plan on the server, then reloads the plan list and counters. */
internal class PlanStartAction(
    private val scope: CoroutineScope,
    private val plan: Plan,
    private val category: MutableState<String>,
    private val plans: MutableState<List<Plan>?>,
    private val activeCount: MutableState<Int>,
    private val completedCount: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Reload runs only after startPlan returns or fails, so the list and counters show the
        // server's state.
        scope.launch { runCatching { Net.api.startPlan(plan.id, buildJsonObject {}) }; reloadPlansScreen(scope, category, plans, activeCount, completedCount) }
    }
}
