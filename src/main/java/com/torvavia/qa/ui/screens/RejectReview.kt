/*
 * Rejects a review through the same approveReview endpoint, sending a "Rejected" note with the
 * second NoteReq argument set to true, then reports the outcome in msg and passes the state
 * holders to reload on success.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Attachment
import com.torvavia.qa.data.CustomField
import com.torvavia.qa.data.FeatureDetail
import com.torvavia.qa.data.FeatureVersion
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.NoteReq
import com.torvavia.qa.data.Review
import com.torvavia.qa.data.errorText
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

suspend fun rejectReview(
    review: Review,
    msg: MutableState<String>,
    scope: CoroutineScope,
    featureId: Int,
    detail: MutableState<FeatureDetail?>,
    customValues: MutableState<JsonObject>,
    fields: MutableState<List<CustomField>>,
    versions: MutableState<List<FeatureVersion>>,
    attachments: MutableState<List<Attachment>>,
) {
    val r = Net.api.approveReview(review.id, NoteReq("Rejected", true))
    if (r.isSuccessful) {
        msg.value = "Rejected"
        // The reload runs only after a successful response; on failure msg shows the server's
        // error text and no state is refreshed.
        reload(scope, featureId, detail, customValues, fields, versions, attachments)
    } else msg.value = r.errorText()
}
