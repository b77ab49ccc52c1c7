/*
 * Click handler that hands the plan's id to the caller's onOpen callback.
 */
package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.Plan

internal class OpenPlanClick(
    private val onOpen: (Int) -> Unit,
    private val plan: Plan,
) : () -> Unit {
    override operator fun invoke() {
        onOpen(plan.id)
    }
}
