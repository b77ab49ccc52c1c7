package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Attachment
import com.torvavia.qa.data.CustomField
import com.torvavia.qa.data.FeatureDetail
import com.torvavia.qa.data.FeatureVersion
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.SkipReq
import com.torvavia.qa.data.errorText
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

// Marks this feature "Not applicable" with a fixed stock reason, then reloads the detail;
// a fixed reason keeps this a single-tap action.
internal suspend fun skipFeatureAndReload(
    fid: Int,
    scope: CoroutineScope,
    detail: MutableState<FeatureDetail?>,
    customValues: MutableState<JsonObject>,
    fields: MutableState<List<CustomField>>,
    versions: MutableState<List<FeatureVersion>>,
    attachments: MutableState<List<Attachment>>,
    msg: MutableState<String>,
) {
    // Not wrapped in runCatching, so a thrown request propagates to the caller.
    val r = Net.api.skipFeature(fid, SkipReq(true, "Not applicable to this app"))
    when {
        // The detail reloads only on success; on failure the server's error text is shown and the
        // detail is left as is.
        r.isSuccessful -> reload(scope, fid, detail, customValues, fields, versions, attachments)
        else -> msg.value = errorText(r)
    }
}
