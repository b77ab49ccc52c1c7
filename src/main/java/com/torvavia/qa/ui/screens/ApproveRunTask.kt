/*
 * Approves a whole run by sending reviewRun the "approve" action, then reports the outcome in
 * msgState.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.Run
import com.torvavia.qa.data.RunReviewReq
import com.torvavia.qa.data.errorText

import kotlinx.coroutines.CoroutineScope

internal suspend fun approveRunTask(
    run: Run, msgState: MutableState<String>,
    scope: CoroutineScope, runId: Int, runState: MutableState<Run?>
) {
    val r = Net.api.reviewRun(run.id, RunReviewReq("approve"))
    // Only a successful response triggers reload; otherwise msgState takes errorText of the
    // response and runState is not touched here.
    if (r.isSuccessful) { msgState.value = "Run approved ✓"; reload(scope, runId, runState) }
    else msgState.value = errorText(r)
}
