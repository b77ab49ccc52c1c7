/*
 * Posts a new baseline for the current app with a trimmed name and description. On success it
 * closes the form and reloads the list; otherwise it stores the server's error text in err.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Baseline
import com.torvavia.qa.data.NewBaseline
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.errorText
import kotlinx.coroutines.CoroutineScope

suspend fun createBaselineAction(
    appId: MutableState<String>,
    name: MutableState<String>,
    desc: MutableState<String>,
    showNew: MutableState<Boolean>,
    scope: CoroutineScope,
    list: MutableState<List<Baseline>?>,
    err: MutableState<String>
) {
    val r = Net.api.createBaseline(
        NewBaseline(
            app_id = appId.value,
            name =
                name.value.trim(),
            description =
                desc.value.trim()
        )
    )
    // On failure, showNew is left unchanged, so the form stays open with its inputs intact.
    if (r.isSuccessful) {
        showNew.value = false
        reloadBaselines(scope, appId, list)
    } else err.value = errorText(r)
}
