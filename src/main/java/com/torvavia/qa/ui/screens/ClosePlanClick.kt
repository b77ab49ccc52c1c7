package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState

import com.torvavia.qa.data.Net
import com.torvavia.qa.data.Plan

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject

internal class ClosePlanClick(
    private val scope: CoroutineScope,
    private val plan: Plan,
    private val categoryState: MutableState<String>,
    private val plansState: MutableState<List<Plan>?>,
    private val activeCountState: MutableState<Int>,
    private val completedCountState: MutableState<Int>,
) : () -> Unit {
    override operator fun invoke() {
        scope.launch {
            // Close sends an empty JSON body; the reload waits for it, so the active and completed
            // counts are refetched after the request returns or fails.
            runCatching { Net.api.closePlan(plan.id, buildJsonObject { }) }
            reloadPlansScreen(scope, categoryState, plansState, activeCountState, completedCountState)
        }
    }
}
