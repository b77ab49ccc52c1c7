/*
 * Builds a JSON issue report from the form values and posts it with Net.api.createIssueRaw. The
 * device context is always appended to the steps text. Afterwards it clears the busy flag, then
 * either navigates back or shows the error text.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState

import com.torvavia.qa.data.CustomField
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.data.errorText

import kotlinx.serialization.json.put

// ── submit ────────────────────────────────────────────────────────────────────

internal suspend fun submitIssue(
    deviceCtx: String, me: WhoAmI,
    app: String, platform: String, severity: String, title: String, area: String,
    steps: String, expected: String, actual: String, tags: String,
    fields: List<CustomField>, cvals: MutableMap<String, String>,
    evidence: List<String>,
    busy: MutableState<Boolean>, msg: MutableState<String?>,
    onBack: () -> Unit,
) {
    // Blank steps are left out, so the text then begins directly with the device-context header;
    // non-blank steps are trimmed and followed by one empty line.
    val stepText = buildString {
        if (steps.isNotBlank()) {
            append(steps.trim())
            append("\n\n")
        }
        append("--- Device context ---\n")
        append(deviceCtx)
    }

    // The request body is sent as a plain JsonObject.
    val body = kotlinx.serialization.json.buildJsonObject {
        put("app", app)
        put("platform", platform)
        put("severity", severity)
        put("title", title.trim())
        put("area", area.trim())
        put("steps", stepText)
        put("expected", expected.trim())
        put("actual", actual.trim())
        // The reporter falls back to the email only when the name is exactly empty; a
        // whitespace-only name is still sent.
        put("reporter", me.name.ifEmpty { me.email })
        put("evidence", kotlinx.serialization.json.JsonArray(
            evidence.map { kotlinx.serialization.json.JsonPrimitive(it) }
        ))
        put("tags", tags.trim())
        put("custom_values", buildCustomValues(fields, cvals))
    }

    val r = Net.api.createIssueRaw(body)
    // The busy flag is cleared before branching, so it is reset whether the response succeeded or
    // failed.
    busy.value = false
    if (r.isSuccessful) onBack()
    else msg.value = r.errorText()
}
