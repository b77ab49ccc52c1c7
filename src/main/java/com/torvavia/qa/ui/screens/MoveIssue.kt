/*
 * Sends an update that sets only the issue's status. On success it posts a confirmation with the
 * column label and reloads issues through scope; otherwise msg gets the response's error text.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Issue
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.errorText
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun moveIssue(
    issueId: Int,
    status: String,
    msg: MutableState<String>,
    scope: CoroutineScope,
    issues: MutableState<List<Issue>?>,
) {
    val r = Net.api.updateIssue(issueId, buildJsonObject { put("status", status) })
    if (r.isSuccessful) {
        msg.value = "Moved #$issueId → ${colLabel(status)}"
        scope.reload(issues)
    } else msg.value = r.errorText()
}
