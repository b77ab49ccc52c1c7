/*
 * Uploads a picked image, then posts the returned URL as a feature attachment, reporting progress
 * through the shared busy flag and status text.
 */
package com.torvavia.qa.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.torvavia.qa.data.Attachment
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.errorText
import com.torvavia.qa.data.uploadShot

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Upload a screenshot then attach its URL to the feature. */
internal suspend fun attachUploadedShot(
    context: Context,
    uri: Uri,
    fid: Int,
    busy: MutableState<Boolean>,
    msg: MutableState<String>,
    scope: CoroutineScope,
    attachments: MutableState<List<Attachment>>,
) {
    // Set before the upload starts; the null-upload path and the post-request path each reset it
    // before the function returns.
    busy.value = true
    val url = uploadShot(context, uri)
    if (url == null) {
        busy.value = false
        msg.value = "Upload failed."
        return
    }
    val res = Net.api.addFeatureAttachment(
        fid,
        buildJsonObject {
            // The same uploaded URL is sent under both keys.
            put("url", url)
            put("ref", url)
        },
    )
    busy.value = false
    if (res.isSuccessful) {
        msg.value = "Attached ✓"
        // Attachments are refetched only on success, so the list then includes the new entry.
        reloadAttachments(scope, fid, attachments)
    } else {
        msg.value = res.errorText()
    }
}
