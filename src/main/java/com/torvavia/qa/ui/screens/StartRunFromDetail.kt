package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Attachment
import com.torvavia.qa.data.CustomField
import com.torvavia.qa.data.FeatureDetail
import com.torvavia.qa.data.FeatureVersion
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.errorText
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Creates a run (optionally tied to a config and/or a dataset row, per the run form's
// selectors) and opens it. On an error response the message is shown and the detail reloaded.
internal suspend fun startRunFromDetail(
    onRun: (Int) -> Unit,
    selectedConfig: MutableState<Int?>,
    selectedDataset: MutableState<Int?>,
    selectedRow: MutableState<Int>,
    fid: Int,
    busy: MutableState<Boolean>,
    msg: MutableState<String>,
    scope: CoroutineScope,
    detail: MutableState<FeatureDetail?>,
    customValues: MutableState<JsonObject>,
    fields: MutableState<List<CustomField>>,
    versions: MutableState<List<FeatureVersion>>,
    attachments: MutableState<List<Attachment>>,
) {
    // The row is sent only alongside a dataset; without a dataset, selectedRow is ignored.
    val configId = selectedConfig.value
    val datasetId = selectedDataset.value
    val body = buildJsonObject {
        if (configId != null) put("config_id", configId)
        if (datasetId != null) {
            put("dataset_id", datasetId)
            put("row", selectedRow.value)
        }
    }
    // A thrown request becomes null here, which ends in the generic "Could not start run."
    // message.
    val r = runCatching { Net.api.startRun(fid, body) }.getOrNull()
    // Cleared before branching so every outcome, including navigation, leaves busy false.
    busy.value = false
    val runId = r?.body()?.run_id
    when {
        runId != null -> onRun(runId)
        // Only an error response reloads; a success lacking run_id falls through to the generic
        // message.
        r?.isSuccessful == false -> {
            msg.value = errorText(r)
            reload(scope, fid, detail, customValues, fields, versions, attachments)
        }
        else -> msg.value = "Could not start run."
    }
}
