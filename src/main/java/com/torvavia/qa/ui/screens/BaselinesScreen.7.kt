package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavia.qa.data.Baseline
import com.torvavia.qa.data.BaselineDiff
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.SectionTitle
import com.torvavia.qa.ui.theme.QaColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun MergeDialog(
    from: Baseline, into: Int?, baselines: List<Baseline>, scope: CoroutineScope,
    onDismiss: () -> Unit, onMerged: () -> Unit,
) {
    // Starts on the requested target, else the first baseline; 0 means none is chosen, and the
    // label then shows "Pick" unless a baseline has id 0.
    var targetId by remember { mutableStateOf(into ?: baselines.firstOrNull()?.id ?: 0) }
    var diff by remember { mutableStateOf<BaselineDiff?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val resolutions = remember { mutableStateMapOf<Int, String>() }

    fun runPreview() {
        error = ""
        // Drops the old diff before loading, so its conflicts are never shown or resolved against
        // a new target while the request runs.
        diff = null
        busy = true
        scope.launch {
            try {
                diff = api.mergePreview(from.id, targetId)
                // Choices are reset only after a preview succeeds, and every conflict starts as
                // "source"; a failed preview leaves the old map in place, but with no diff it is
                // not shown.
                resolutions.clear()
                diff?.changed_items?.forEach { resolutions[it.caseId] = "source" }
                // busy is cleared on both the success and the error path; otherwise the preview
                // button would stay disabled.
                busy = false
            } catch (e: Throwable) { error = e.message ?: e.toString(); busy = false }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Merge ${from.label} into…") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // An empty name is shown as "Master"; an id with no matching baseline shows
                // "Pick".
                val targetName = baselines.firstOrNull { it.id == targetId }?.name
                    ?.ifEmpty { "Master" } ?: "Pick"
                // Picking a target drops the diff, so choices made for one target are never shown
                // against another until a new preview runs.
                FilterMenu(
                    label = "Into",
                    value = targetName,
                    options = baselines.map { b ->
                        b.id.toString() to b.name.ifEmpty { "Master" }
                    },
                    onValue = { targetId = it.toIntOrNull() ?: 0; diff = null },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Disabled while busy so two previews cannot race to write diff and resolutions.
                OutlinedButton(
                    onClick = { runPreview() }, modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                ) {
                    Icon(Icons.Default.Analytics, null)
                    Spacer(Modifier.width(4.dp))
                    Text("Preview diff")
                }
                if (error.isNotEmpty()) Text(error, color = QaColors.bad, fontSize = 12.sp)
                if (busy) CircularProgressIndicator()

                diff?.let { d ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        Pill("+${d.added}", "pass")
                        Pill("-${d.removed}", "fail")
                        Pill("~${d.changed} conflicts", "warn")
                    }
                    if (d.changed_items.isEmpty()) {
                        Text("No conflicts — clean merge.", color = QaColors.ok, fontSize = 13.sp)
                    } else {
                        SectionTitle("Resolve ${d.changed_items.size} conflict(s)")
                        // The fixed height bounds this inner scroll list inside the dialog's
                        // scrolling column; Compose rejects a vertical scroller measured with
                        // unbounded height.
                        Column(
                            modifier = Modifier.height(240.dp).verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            d.changed_items.forEach { item ->
                                // Cases without an explicit choice keep the source version
                                val chosen = resolutions[item.caseId] ?: "source"
                                QaCard {
                                    // Ids are zero-padded to four digits, e.g. 7 becomes TC-0007;
                                    // longer ids print in full.
                                    Text(
                                        "TC-${"%04d".format(item.caseId)} ${item.name}",
                                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                    )
                                    if (item.detail.isNotEmpty())
                                        Text(item.detail, color = QaColors.muted, fontSize = 12.sp)
                                    Row(
                                        modifier = Modifier.padding(top = 4.dp),
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        ResolutionChip(
                                            "Keep source", chosen == "source",
                                        ) { resolutions[item.caseId] = "source" }
                                        ResolutionChip(
                                            "Take target", chosen == "target",
                                        ) { resolutions[item.caseId] = "target" }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        },
    )
}
