/*
 * Sends a run back through reviewRun with the "reopen" action and a fixed "Please redo" note, then
 * reports the outcome.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.Run
import com.torvavia.qa.data.RunReviewReq
import com.torvavia.qa.data.errorText

import kotlinx.coroutines.CoroutineScope

internal suspend fun reopenRunTask(
    run: Run, msgState: MutableState<String>,
    scope: CoroutineScope, runId: Int, runState: MutableState<Run?>
) {
    val r = Net.api.reviewRun(run.id, RunReviewReq("reopen", "Please redo"))
    // As in the other run actions, reload follows success only; failure text comes from errorText.
    if (r.isSuccessful) { msgState.value = "Sent back to tester"; reload(scope, runId, runState) }
    else msgState.value = errorText(r)
}
