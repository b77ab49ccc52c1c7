package com.torvavia.qa.ui.screens

import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavia.qa.ui.theme.QaColors
import com.torvavia.qa.data.Baseline
import com.torvavia.qa.data.BaselineDiff
import com.torvavia.qa.data.BaselineMergeBody
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.errorText
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MergeDialog(
    src: Baseline, all: List<Baseline>, onDismiss: () -> Unit, onDone: () -> Unit,
) {
    // The source is left out so a baseline can never be picked as its own target.
    val targets = all.filter { it.id != src.id }
    // Default target is the master baseline if there is one, else the first other baseline; 0
    // means there is no other baseline to merge into.
    var into by remember { mutableStateOf(targets.firstOrNull { it.is_master }?.id ?: targets.firstOrNull()?.id ?: 0) }
    var diff by remember { mutableStateOf<BaselineDiff?>(null) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }
    val resolutions = remember { mutableStateMapOf<Int, String>() }
    val scope = rememberCoroutineScope()

    // Loads the diff between the source and the selected target baseline.
    fun preview() {
        // into is 0 only when there are no other baselines.
        if (into == 0) { err = "Pick a target baseline."; return }
        busy = true; err = ""
        scope.launch {
            // A thrown error becomes null here and shows "Preview failed."; an unsuccessful
            // response shows its own error text.
            val r = runCatching { Net.api.baselineDiff(src.id, into) }.getOrNull()
            if (r?.isSuccessful == true) {
                // Resolutions are cleared only on a successful preview. Entries from an earlier
                // diff are dropped, so the map holds just this diff's changed cases.
                diff = r.body()
                // Seed resolutions: default to "source" (changed → source wins) for changed cases
                resolutions.clear()
                diff?.changed_items?.forEach { resolutions[it.caseId] = "source" }
            } else err = r?.let { errorText(it) } ?: "Preview failed."
            // busy is reset on both paths so Preview can be pressed again after a failure.
            busy = false
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (diff == null) {
                // The confirm button has two stages: Preview until a diff is loaded, then Apply
                // merge.
                TextButton(enabled = !busy, onClick = { preview() }) { Text("Preview") }
            } else {
                TextButton(enabled = !busy, onClick = {
                    busy = true; err = ""
                    scope.launch {
                        // runCatching turns a thrown network error into null, which shows "Merge
                        // failed." like a non-success response. Resolution keys are sent as
                        // strings, e.g. case 42 becomes "42", because JSON object keys are
                        // strings.
                        val r = runCatching {
                            Net.api.baselineMerge(src.id, into, BaselineMergeBody(
                                strategy = "three_way",
                                resolutions = resolutions.mapKeys { it.key.toString() },
                            ))
                        }.getOrNull()
                        // On success busy stays true, so the button stays disabled and reads
                        // "Merging…" until onDone acts. On failure busy is reset so the user can
                        // retry.
                        if (r?.isSuccessful == true) onDone()
                        else { err = r?.let { errorText(it) } ?: "Merge failed."; busy = false }
                    }
                }) { Text(if (busy) "Merging…" else "Apply merge") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Merge ${src.name.ifEmpty { "branch" }} →") },
        text = {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                Text("Target baseline", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(4.dp))
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Choosing a target clears the diff, so Apply merge is hidden until a new
                    // preview loads. This keeps a merge from being sent with resolutions taken
                    // from another target's diff.
                    targets.forEach { t ->
                        FilterChip(
                            selected = into == t.id,
                            onClick = { into = t.id; diff = null; err = "" },
                            label = { Text(t.name + if (t.is_master) " (frozen)" else "") },
                        )
                    }
                }
                if (err.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text(err, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }

                diff?.let { d ->
                    Spacer(Modifier.height(14.dp))
                    // Summary chips
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The summary chips only display counts; they are never selected and
                        // clicking does nothing.
                        FilterChip(selected = false, onClick = {}, label = { Text("+${d.summary.added} added") })
                        FilterChip(selected = false, onClick = {}, label = { Text("~${d.summary.changed} changed") })
                        FilterChip(selected = false, onClick = {}, label = { Text("=${d.summary.removed} removed") })
                        FilterChip(selected = false, onClick = {}, label = { Text("=${d.summary.unchanged} unchanged") })
                    }
                    if (d.conflict) {
                        Spacer(Modifier.height(10.dp))
                        Card(
                            colors = CardDefaults.cardColors(MaterialTheme.colorScheme.errorContainer),
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Column(Modifier.padding(10.dp)) {
                                Text("⚠ Conflicts detected", fontWeight = FontWeight.SemiBold)
                                Text(
                                    "Pick a winner per tile. Default = source. Click to flip.",
                                    fontSize = 11.sp,
                                    color = QaColors.ok,
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    (d.changed_items ?: emptyList()).forEach { item ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A case with no title is shown as "(unnamed)" but keeps its own
                            // source/target choice.
                            Text(item.testCaseTitle ?: "(unnamed)", Modifier.weight(1f), fontSize = 12.sp)
                            FilterChip(
                                selected = resolutions[item.caseId] == "source",
                                onClick = { resolutions[item.caseId] = "source" },
                                label = { Text("source") },
                            )
                            Spacer(Modifier.width(4.dp))
                            FilterChip(
                                selected = resolutions[item.caseId] == "target",
                                onClick = { resolutions[item.caseId] = "target" },
                                label = { Text("target") },
                            )
                        }
                    }
                    // Pre-flagged conflicts are listed only when the conflict flag is set and the
                    // list is non-empty.
                    if ((d.conflict) && (d.conflict_items ?: emptyList()).isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text("Pre-flagged conflicts", fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                        (d.conflict_items ?: emptyList()).forEach { c ->
                            Text(
                                "" + c.test_case_title + " · both_changed — target wins by policy",
                                fontSize = 11.sp, color = QaColors.bad,
                            )
                        }
                    }
                }
            }
        },
    )
}
