/*
 * Sends the checkbox value as the issue's fix approval, then reloads the issue, its custom values
 * and its field definitions into the shared Compose state.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.CustomField
import com.torvavia.qa.data.Issue
import com.torvavia.qa.data.Net
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun approveFix(
    issueId: Int,
    checked: Boolean,
    scope: CoroutineScope,
    issue: MutableState<Issue?>,
    customValues: MutableState<JsonObject?>,
    fields: MutableState<List<CustomField>>,
) {
    Net.api.approveFix(issueId, buildJsonObject { put("approved", checked) })
    // The response is never inspected, so the reload follows whatever status the call returned.
    reload(scope, issueId, issue, customValues, fields)
}
