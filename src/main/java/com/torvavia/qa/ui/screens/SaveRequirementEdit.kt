/*
 * Sends a requirement's edited fields to the server, then closes the edit dialog and refetches
 * that requirement's detail.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState

import com.torvavia.qa.data.Net
import com.torvavia.qa.data.RequirementDetail
import com.torvavia.qa.data.errorText

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun ReqForm.saveRequirementEdit(
    rid: Int,
    done: (String) -> Unit,
    showEdit: MutableState<Boolean>,
    scope: CoroutineScope,
    detail: MutableState<RequirementDetail?>,
) {
    // All five editable fields are sent every time, not only the changed ones.
    val r = Net.api.updateRequirement(rid, buildJsonObject { put("title", title); put("description", description); put("status", status); put("ext_ref", ext_ref); put("source_url", source_url) })
    // On failure the dialog stays open and done receives the error text.
    if (r.isSuccessful) { showEdit.value = false; scope.reloadRequirementDetail(rid, detail) } else done(errorText(r))
}
