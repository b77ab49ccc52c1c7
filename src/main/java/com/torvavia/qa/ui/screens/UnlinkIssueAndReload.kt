/*
 * Removes one linked issue, by its id, from requirement rid, then reloads the requirement detail
 * into detail through scope afterwards.
 */
package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.Net
import com.torvavia.qa.data.ReqIssue
import com.torvavia.qa.data.RequirementDetail
import kotlinx.coroutines.CoroutineScope

internal suspend fun unlinkIssueAndReload(
    rid: Int,
    i: ReqIssue,
    scope: CoroutineScope,
    detail: androidx.compose.runtime.MutableState<RequirementDetail?>,
) {
    Net.api.unlinkIssue(rid, i.id)
    scope.reloadRequirementDetail(rid, detail)
}
