/*
 * Asks the server to push the issue to the given external provider and shows the outcome in msg.
 * On success it reloads the issue's links and providers.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.DefectLink
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.errorText
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun pushToProvider(
    issueId: Int,
    provider: String,
    busy: MutableState<Boolean>,
    msg: MutableState<String>,
    scope: CoroutineScope,
    links: MutableState<List<DefectLink>>,
    providers: MutableState<List<String>>,
) {
    val r = Net.api.pushExternal(issueId, buildJsonObject { put("provider", provider) })
    // Cleared before branching, so either branch ends not busy. An exception from the call skips
    // this line.
    busy.value = false
    if (r.isSuccessful) {
        msg.value = "Pushed to $provider ✓"
        loadLinks(scope, issueId, links, providers)
    } else {
        msg.value = errorText(r)
    }
}
