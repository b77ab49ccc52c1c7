/*
 * Removes one linked case from requirement rid, then reloads the requirement detail into detail
 * through scope once the removal call returns.
 */
package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.Net
import com.torvavia.qa.data.ReqCase
import com.torvavia.qa.data.RequirementDetail
import kotlinx.coroutines.CoroutineScope

internal suspend fun unlinkCaseAndReload(
    rid: Int,
    c: ReqCase,
    scope: CoroutineScope,
    detail: androidx.compose.runtime.MutableState<RequirementDetail?>,
) {
    Net.api.unlinkCase(rid, c.caseId)
    scope.reloadRequirementDetail(rid, detail)
}
