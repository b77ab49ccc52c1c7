/*
 * Creates a requirement from the form, and on success closes the new-requirement dialog and
 * reloads the list.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState

import com.torvavia.qa.data.Net
import com.torvavia.qa.data.NewRequirement
import com.torvavia.qa.data.Requirement
import com.torvavia.qa.data.errorText

import kotlinx.coroutines.CoroutineScope

internal suspend fun ReqForm.saveNewRequirement(
    done: (String) -> Unit,
    showNew: MutableState<Boolean>,
    scope: CoroutineScope,
    list: MutableState<List<Requirement>>,
    appId: MutableState<String>,
    status: MutableState<String>,
    q: MutableState<String>,
) {
    // this.status is the form's own status, not the status filter parameter.
    val r = Net.api.createRequirement(NewRequirement(title, description, this.status, app, ext_ref, source_url))
    // The reload reuses the current app, status and query filters; on failure the dialog stays
    // open and done gets the error text.
    if (r.isSuccessful) { showNew.value = false; scope.reloadRequirements(list, appId, status, q) } else done(errorText(r))
}
