/*
 * Fetches the diff between two feature versions into diff, setting msg only when none came back.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Net
import kotlinx.serialization.json.JsonObject

suspend fun loadFeatureDiff(
    featureId: Int,
    versionA: Int,
    versionB: Int,
    diff: MutableState<JsonObject?>,
    msg: MutableState<String>,
) {
    // A thrown call and a null body both store null, which clears any earlier diff.
    runCatching { Net.api.featureDiff(featureId, versionA, versionB).body() }.getOrNull()
        .also { diff.value = it }
    if (diff.value == null) msg.value = "No diff available."
}
