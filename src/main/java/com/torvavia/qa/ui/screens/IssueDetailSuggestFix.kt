/*
 * Fetches the server's fix suggestion for an issue into suggestion, or puts the error text in msg.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.errorText
import kotlinx.serialization.json.JsonObject

suspend fun suggestFix(
    issueId: Int,
    busy: MutableState<Boolean>,
    suggestion: MutableState<JsonObject?>,
    msg: MutableState<String>,
) {
    val r = Net.api.suggestFix(issueId)
    busy.value = false
    // On failure, suggestion keeps whatever value it held before.
    if (r.isSuccessful) suggestion.value = r.body()
    else msg.value = errorText(r)
}
