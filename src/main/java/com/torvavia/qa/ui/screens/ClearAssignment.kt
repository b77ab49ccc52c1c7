/*
 * Asks the server to clear a feature's assignee and, on success, refreshes the screen's detail,
 * custom values, fields, versions and attachments.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState

import com.torvavia.qa.data.Attachment
import com.torvavia.qa.data.AssignReq
import com.torvavia.qa.data.CustomField
import com.torvavia.qa.data.FeatureDetail
import com.torvavia.qa.data.FeatureVersion
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.errorText

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/** Clears the feature's assignment (empty assignee) and reloads on success. */
internal suspend fun clearAssignment(
    scope: CoroutineScope,
    fid: Int,
    msg: MutableState<String>,
    detail: MutableState<FeatureDetail?>,
    customValues: MutableState<JsonObject>,
    fields: MutableState<List<CustomField>>,
    versions: MutableState<List<FeatureVersion>>,
    attachments: MutableState<List<Attachment>>,
) {
    // runCatching turns a thrown network error into null, so both an exception and an unsuccessful
    // HTTP response reach the else branch.
    val res = runCatching { Net.api.assignFeature(fid, AssignReq("")) }.getOrNull()
    if (res != null && res.isSuccessful) {
        msg.value = "Assignment cleared ✓"
        reload(scope, fid, detail, customValues, fields, versions, attachments)
    } else {
        // A null response means the call threw, so the fixed text is shown; otherwise the server's
        // error text is shown.
        msg.value = res?.errorText() ?: "Clear failed."
    }
}
