/*
 * Assigns a feature to the email typed into assignEmail, shows the result in msg, and on success
 * passes the state holders to reload.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Attachment
import com.torvavia.qa.data.AssignReq
import com.torvavia.qa.data.CustomField
import com.torvavia.qa.data.FeatureDetail
import com.torvavia.qa.data.FeatureVersion
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.errorText
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

suspend fun assignFeature(
    featureId: Int,
    assignEmail: MutableState<String>,
    msg: MutableState<String>,
    scope: CoroutineScope,
    detail: MutableState<FeatureDetail?>,
    customValues: MutableState<JsonObject>,
    fields: MutableState<List<CustomField>>,
    versions: MutableState<List<FeatureVersion>>,
    attachments: MutableState<List<Attachment>>,
) {
    // runCatching turns a thrown call into null, so a network failure shows "Assign failed."
    // instead of raising an exception.
    val r = runCatching {
        // Leading and trailing whitespace is trimmed from the entered email before it is sent.
        Net.api.assignFeature(featureId, AssignReq(assignEmail.value.trim()))
    }.getOrNull()
    if (r != null && r.isSuccessful) {
        msg.value = "Assigned ✓"
        reload(scope, featureId, detail, customValues, fields, versions, attachments)
    } else {
        msg.value = r?.errorText() ?: "Assign failed."
    }
}
