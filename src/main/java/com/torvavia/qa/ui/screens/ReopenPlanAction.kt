/*
 * Reopens a plan on the server with an empty JSON body, then reloads the plans list and both
 * counts; setConfirmReopen writes a plan, or null, into the confirm-reopen state.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState

import com.torvavia.qa.data.Net
import com.torvavia.qa.data.Plan

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonObject

internal class ReopenPlanAction(
    private val plan: Plan,
    private val scope: CoroutineScope,
    private val categoryState: MutableState<String>,
    private val plansState: MutableState<List<Plan>?>,
    private val activeCountState: MutableState<Int>,
    private val completedCountState: MutableState<Int>,
) {
    /**
     * Suspends, so the caller picks the coroutine, and the reload starts only after planReopen
     * returns or fails.
     */
    suspend operator fun invoke() {
        // A failed reopen is ignored; the list is reloaded either way.
        runCatching { Net.api.planReopen(plan.id, buildJsonObject { }) }
        reloadPlansScreen(scope, categoryState, plansState, activeCountState, completedCountState)
    }
}

internal fun setConfirmReopen(confirmReopenState: MutableState<Plan?>, plan: Plan?) {
    confirmReopenState.value = plan
}
