/*
 * Rejects a test case's review and shows the result in msgState, calling reload only when the
 * request succeeds.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.NoteReq
import com.torvavia.qa.data.Run
import com.torvavia.qa.data.Tc
import com.torvavia.qa.data.errorText

import kotlinx.coroutines.CoroutineScope

internal suspend fun rejectReviewTask(
    tc: Tc, msgState: MutableState<String>,
    scope: CoroutineScope, runId: Int, runState: MutableState<Run?>
) {
    // Rejection goes through the same approveReview call as approval; only the NoteReq arguments
    // differ, here a "Rejected" note plus true.
    val r = Net.api.approveReview(tc.review_id, NoteReq("Rejected", true))
    if (r.isSuccessful) { msgState.value = "Rejected"; reload(scope, runId, runState) }
    else msgState.value = errorText(r)
}
