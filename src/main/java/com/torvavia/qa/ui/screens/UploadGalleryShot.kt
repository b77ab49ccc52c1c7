/*
 * Uploads one picked image, holding busy true during the upload, and adds the returned URL to
 * evidence.
 */
package com.torvavia.qa.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.torvavia.qa.data.uploadShot

internal suspend fun uploadGalleryShot(
    context: Context, uri: Uri,
    evidence: MutableList<String>,
    busy: MutableState<Boolean>, msg: MutableState<String?>,
) {
    busy.value = true
    val url = uploadShot(context, uri)
    busy.value = false
    // A null URL counts as failure and leaves evidence unchanged.
    if (url != null) evidence.add(url) else msg.value = "Upload failed."
}
