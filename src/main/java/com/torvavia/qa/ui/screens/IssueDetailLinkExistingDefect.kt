/*
 * Links an issue to a defect that already exists in the named external provider, found by its key.
 * The outcome goes into msg, and on success the issue's links and providers are reloaded.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.DefectLink
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.errorText
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun linkExistingDefect(
    issueId: Int,
    provider: String,
    key: String,
    busy: MutableState<Boolean>,
    msg: MutableState<String>,
    scope: CoroutineScope,
    links: MutableState<List<DefectLink>>,
    providers: MutableState<List<String>>,
) {
    val r = Net.api.linkExisting(issueId, buildJsonObject {
        put("provider", provider); put("key", key)
    })
    // Cleared before the status check, so busy resets on success and on HTTP failure alike.
    busy.value = false
    if (r.isSuccessful) {
        msg.value = "Linked $key ✓"
        loadLinks(scope, issueId, links, providers)
    } else {
        msg.value = errorText(r)
    }
}
