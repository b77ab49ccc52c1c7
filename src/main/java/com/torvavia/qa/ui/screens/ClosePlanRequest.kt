/*
 * Closes plan pid on the server and reports the outcome through msg. After a successful close, it
 * reloads the plan into data by calling reloadPlan with the given scope.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.PlanCases
import com.torvavia.qa.data.errorText
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonObject

internal class ClosePlanRequest(
    private val pid: Int,
    private val msg: MutableState<String?>,
    private val scope: CoroutineScope,
    private val data: MutableState<PlanCases?>,
) {
    suspend fun run() {
        // A thrown network error shows its own message; an unsuccessful HTTP response shows
        // errorText().
        val r = runCatching { Net.api.closePlan(pid, buildJsonObject { }) }
            .getOrElse { msg.value = "Could not close the plan."; return }
        // The reload runs only after a successful close, so a failed close leaves data as it was.
        // The return in getOrElse exits before r is used.
        if (r.isSuccessful) {
            msg.value = "Plan closed ✓"
            reloadPlan(scope, pid, data)
        } else msg.value = r.errorText()
    }
}
