/*
 * Click handler that writes its plan into the shared confirm-reopen state through setConfirmReopen
 * and makes no network call.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState

import com.torvavia.qa.data.Plan

internal class ConfirmReopenClick(
    private val plan: Plan,
    private val confirmReopenState: MutableState<Plan?>,
) : () -> Unit {
    override operator fun invoke() {
        setConfirmReopen(confirmReopenState, plan)
    }
}
