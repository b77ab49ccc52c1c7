package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Attachment
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.errorText
import kotlinx.coroutines.CoroutineScope

internal suspend fun deleteAttachment(
    fid: Int,
    a: Attachment,
    scope: CoroutineScope,
    attachments: MutableState<List<Attachment>>,
    msg: MutableState<String>,
) {
    // On success only the attachment list is refreshed, not the rest of the detail.
    val r = Net.api.deleteFeatureAttachment(fid, a.id)
    if (r.isSuccessful) reloadAttachments(scope, fid, attachments)
    else msg.value = errorText(r)
}
