package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.errorText
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

// Clones this test case into a new case, then opens it if the response carries the new
// case's id ("id" or "feature_id"); otherwise just confirms. The id is read leniently from
// the raw JSON, and an unreadable one is treated as absent.
internal suspend fun cloneAndOpen(
    onOpenCase: (Int) -> Unit,
    fid: Int,
    busy: MutableState<Boolean>,
    msg: MutableState<String>,
) {
    val r = runCatching {
        Net.api.cloneFeature(
            fid,
            buildJsonObject { }
        )
    }.getOrNull()
    // Cleared before branching so every outcome leaves busy false.
    busy.value = false
    val body = r?.body()
    val newId = body?.let {
        (it["id"] ?: it["feature_id"])?.let { el -> runCatching { el.jsonPrimitive.int }.getOrNull() }
    }
    when {
        r?.isSuccessful == true && newId != null -> onOpenCase(newId)
        r?.isSuccessful == true -> msg.value = "Cloned ✓"
        // Reached only for an unsuccessful response; a null r means the request threw.
        r != null -> msg.value = errorText(r)
        else -> msg.value = "Clone failed."
    }
}
