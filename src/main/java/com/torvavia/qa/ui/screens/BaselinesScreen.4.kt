package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavia.qa.data.Baseline
import com.torvavia.qa.data.BaselineDiff
import com.torvavia.qa.data.DiffItem
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.theme.QaColors
import kotlinx.coroutines.launch

/**
 * Dialog that compares one baseline against another picked from the list and shows the counts and
 * the per-item changes.
 */
@Composable
private fun DiffDialog(
    baseline: Baseline,
    baselines: List<Baseline>,
    onDismiss: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Starts on the first baseline other than this one; with no other baseline it is 0. Computed
    // once, so later changes to the list do not reset it.
    var selectedId by remember { mutableStateOf(baselines.firstOrNull { it.id != baseline.id }?.id ?: 0) }
    var diff by remember { mutableStateOf<BaselineDiff?>(null) }
    var comparing by remember { mutableStateOf(false) }
    var diffError by remember { mutableStateOf("") }

    // Compares this baseline against the selected one and stores the result or the error.
    fun run() {
        scope.launch {
            // Only the error is cleared; any earlier result stays on screen until the new one
            // arrives.
            comparing = true; diffError = ""
            try {
                diff = callApi {
                    compareBaselines(baseline, selectedId)
                }
            } catch (e: Exception) {
                // An exception without a message leaves the error empty, so no error text is
                // shown.
                diff = null; diffError = e.message ?: ""
            } finally {
                // Runs on failure too, so the button is always re-enabled.
                comparing = false
            }
        }
    }

    ModalDialog(
        title = "Compare baselines",
        onDismiss = onDismiss,
        modalContentMaxWidth = 420.dp
    ) {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // An unnamed baseline is the master baseline.
                val compareOpts = baselines.map { b -> b.id.toString() to (b.name.ifEmpty { "Master" }) }
                // Shows "Pick" when the selected id matches no baseline, for example the fallback
                // 0.
                val selectedLabel = baselines.firstOrNull { it.id == selectedId }?.let { if (it.name.isEmpty()) "Master" else it.name } ?: "Pick"
                // Menu keys are ids as strings; a key that does not parse selects 0.
                FilterMenu(
                    label = "Against",
                    value = selectedLabel,
                    items = compareOpts,
                    modifier = Modifier.fillMaxWidth(),
                    onSelect = { v -> selectedId = v.toIntOrNull() ?: 0 }
                )
                // Disabled while a comparison is running, so requests do not overlap.
                Button(
                    onClick = { run() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !comparing
                ) {
                    Text("Compare")
                }
                if (diffError.isNotEmpty()) {
                    Text(
                        text = diffError,
                        color = QaColors.bad,
                        fontSize = 12.sp
                    )
                }
                if (comparing) {
                    CircularProgressIndicator()
                }
                diff?.let { d ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Pill("+${d.added} added", "pass")
                        Pill("-${d.removed} removed", "fail")
                        Pill("~${d.changed} changed", "warn")
                    }
                    // Each diff item paired with the label of its kind of change.
                    val items = run {
                        val out = mutableListOf<Pair<DiffItem, String>>()
                        d.added_items.forEach { out.add(it to "added") }
                        d.removed_items.forEach { out.add(it to "removed") }
                        d.changed_items.forEach { out.add(it to "changed") }
                        // Generic items keep their own change label; an empty label is shown as
                        // "changed".
                        d.items.forEach { out.add(it to it.change.ifEmpty { "changed" }) }
                        out
                    }
                    // A fixed height is needed, because a vertical scroll nested in another
                    // vertical scroll cannot take unbounded height.
                    Column(
                        modifier = Modifier
                            .height(260.dp)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        items.forEach { (item, label) -> DiffItemRow(item, label) }
                        if (items.isEmpty()) Text(
                            text = "No differences.",
                            color = QaColors.muted,
                            fontSize = 13.sp
                        )
                    }
                }
            }
    }
}
