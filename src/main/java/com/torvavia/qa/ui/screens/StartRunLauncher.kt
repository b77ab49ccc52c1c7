/*
 * Wraps a StartRunRequest in a function object with no arguments, which launches the request as a
 * coroutine in scope. runPlanCase builds one and calls it at once, so it returns without waiting
 * for the request.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Feature
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class StartRunLauncher(
    private val scope: CoroutineScope,
    private val pid: Int,
    private val onRun: (Int) -> Unit,
    private val selectedConfig: MutableState<Int?>,
    private val feature: Feature,
    private val msg: MutableState<String?>,
) : () -> Unit {
    /**
     * Each invoke builds a new StartRunRequest and launches a separate coroutine, so repeated
     * calls start independent requests.
     */
    override fun invoke() {
        scope.launch { StartRunRequest(pid, onRun, selectedConfig, feature, msg).run() }
    }
}

/** Starts a run of the plan's case with the chosen configuration (see StartRunRequest). */
fun runPlanCase(scope: CoroutineScope, pid: Int, onRun: (Int) -> Unit, selectedConfig: MutableState<Int?>, feature: Feature, msg: MutableState<String?>) =
    StartRunLauncher(scope, pid, onRun, selectedConfig, feature, msg).invoke()
