/*
 * Uploads a gallery image through uploadShot; a returned key joins evidence and the draft is
 * saved, while a null key only sets msg.
 */
package com.torvavia.qa.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.torvavia.qa.data.uploadShot
import kotlinx.coroutines.CoroutineScope

/** Upload an image picked from the gallery as evidence. */
internal suspend fun galleryUpload(
    context: Context,
    uri: Uri,
    evidence: SnapshotStateList<String>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    cur: MutableState<Int>,
    note: MutableState<String>,
    runId: Int,
    msg: MutableState<String>,
) {
    busy.value = true
    val key = uploadShot(context, uri)
    busy.value = false
    // Saving after the add puts the new key in the draft; a null key leaves evidence unchanged.
    if (key != null) { evidence.add(key); saveDraft(evidence, scope, cur, note, context, runId) }
    else msg.value = "Could not read that image."
}
