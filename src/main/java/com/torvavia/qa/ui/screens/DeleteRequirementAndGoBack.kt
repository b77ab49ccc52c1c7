package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.Net
import com.torvavia.qa.data.errorText

/**
 * Deletes the requirement, then returns to the list; on failure shows the error text instead.
 */
internal suspend fun deleteRequirementAndGoBack(
    rid: Int,
    onBack: () -> Unit,
    msg: androidx.compose.runtime.MutableState<String>,
) {
    val resp = Net.api.deleteRequirement(rid)
    // onBack runs only on success; otherwise the error text stays on this screen.
    if (resp.isSuccessful) onBack() else msg.value = resp.errorText()
}
