/*
 * Dismisses a run by sending reviewRun the "dismiss" action and reporting the result in msgState.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.Run
import com.torvavia.qa.data.RunReviewReq
import com.torvavia.qa.data.errorText

import kotlinx.coroutines.CoroutineScope

internal suspend fun dismissRunTask(
    run: Run, msgState: MutableState<String>,
    scope: CoroutineScope, runId: Int, runState: MutableState<Run?>
) {
    // Uses the same endpoint as approving or reopening a run; only the action string in
    // RunReviewReq differs.
    val r = Net.api.reviewRun(run.id, RunReviewReq("dismiss"))
    if (r.isSuccessful) { msgState.value = "Dismissed"; reload(scope, runId, runState) }
    else msgState.value = errorText(r)
}
