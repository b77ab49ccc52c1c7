package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState

import com.torvavia.qa.data.Net
import com.torvavia.qa.data.Plan

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeletePlanClick(
    private val scope: CoroutineScope,
    private val plan: Plan,
    private val categoryState: MutableState<String>,
    private val plansState: MutableState<List<Plan>?>,
    private val activeCountState: MutableState<Int>,
    private val completedCountState: MutableState<Int>,
) : () -> Unit {
    override operator fun invoke() {
        // The reload runs only after deletePlan returns or fails, so the list and both counts are
        // refetched once the server has handled the delete.
        scope.launch {
            runCatching { Net.api.deletePlan(plan.id) }
            reloadPlansScreen(scope, categoryState, plansState, activeCountState, completedCountState)
        }
    }
}
