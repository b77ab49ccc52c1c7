package com.torvavia.qa.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.torvavia.qa.data.ChatAttachment

/** Uploads the picked image and appends it to [attachments], or reports the failure in [status]. */
internal suspend fun uploadPickedImage(
    ctx: Context, uri: Uri,
    attachments: SnapshotStateList<ChatAttachment>,
    busy: MutableState<Boolean>, status: MutableState<String>
) {
    // Set before the suspending upload so busy covers its whole duration.
    busy.value = true
    val att = uploadChatImage(ctx, uri)
    busy.value = false
    // A null result counts as failure; attachments grows only on success.
    if (att != null) { attachments.add(att) } else { status.value = "Image upload failed." }
}
