/*
 * Approves the review tied to tc.review_id with an empty note and shows the outcome in msgState.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.NoteReq
import com.torvavia.qa.data.Run
import com.torvavia.qa.data.Tc
import com.torvavia.qa.data.errorText

import kotlinx.coroutines.CoroutineScope

internal suspend fun approveReviewTask(
    tc: Tc, msgState: MutableState<String>,
    scope: CoroutineScope, runId: Int, runState: MutableState<Run?>
) {
    val r = Net.api.approveReview(tc.review_id, NoteReq(""))
    // Reload runs only after a successful response; a failure leaves runState alone here and shows
    // errorText of the response instead.
    if (r.isSuccessful) { msgState.value = "Approved ✓"; reload(scope, runId, runState) }
    else msgState.value = errorText(r)
}
