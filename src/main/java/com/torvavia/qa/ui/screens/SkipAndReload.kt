/*
 * Posts a skip request for a feature and then refreshes the screen's feature state.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState

import com.torvavia.qa.data.Attachment
import com.torvavia.qa.data.CustomField
import com.torvavia.qa.data.FeatureDetail
import com.torvavia.qa.data.FeatureVersion
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.SkipReq

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/** Sends a skip request with the flag cleared, then reloads. */
internal suspend fun skipAndReload(
    fid: Int,
    scope: CoroutineScope,
    detail: MutableState<FeatureDetail?>,
    customValues: MutableState<JsonObject>,
    fields: MutableState<List<CustomField>>,
    versions: MutableState<List<FeatureVersion>>,
    attachments: MutableState<List<Attachment>>,
) {
    // Suspends until the request completes, so the reload below reads the server's state after the
    // skip.
    Net.api.skipFeature(fid, SkipReq(false))
    // The reload runs whatever status the response had; only an exception thrown by the request
    // would prevent it.
    reload(scope, fid, detail, customValues, fields, versions, attachments)
}
