package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavia.qa.data.Baseline
import com.torvavia.qa.data.BaselineDiff
import com.torvavia.qa.data.CatApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun mergeConfirmButton(scope: CoroutineScope, baseline: Baseline, onDone: () -> Unit, onDismiss: () -> Unit, target: MutableState<Int>, message: MutableState<String>, busy: MutableState<Boolean>, map: SnapshotStateMap<String, Boolean>, diff: MutableState<BaselineDiff?>) {
    // Merging is only offered once a diff has loaded and no merge is running.
    Button(
        onClick = {
            if (target.mergeTargetIndex() == 0) {
                message.setMergeMessage("Pick a target baseline.")
            } else {
                // Busy is set before the coroutine starts so the button disables at once and a
                // second tap cannot start another merge.
                busy.setMergeBusy(true)
                // Clears any earlier prompt or result so a stale message does not show during the
                // new run.
                message.setMergeMessage("")
                scope.launch {
                    runMerge(baseline, onDone, onDismiss, target, map, busy, message)
                }
            }
        },
        enabled = !busy.isMergeBusy() && diff.mergeDiff() != null
    ) { mergeButtonLabel() }
}

@Composable
fun mergeCancelButton(onDismiss: () -> Unit) {
    TextButton(onDismiss) { cancelButtonLabel() }
}

@Composable
private fun ResolutionChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The filled style marks the selected option. Both branches use the same padding and font
    // size, so switching selection does not resize the chip.
    if (selected) {
        Button(
            onClick = onClick,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
        ) { Text(label, fontSize = 12.sp) }
    } else {
        OutlinedButton(
            onClick = onClick,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
        ) { Text(label, fontSize = 12.sp) }
    }
}

private fun MutableState<String>.setSearchText(s: String) { value = s }
private fun MutableState<String>.setEditText(s: String) { value = s }
private fun MutableState<List<CatApp>>.setCatApps(list: List<CatApp>) { value = list }
private fun MutableState<String>.setAppName(s: String) { value = s }
private fun MutableState<List<Baseline>>.setBaselines(list: List<Baseline>) { value = list }
private fun MutableState<Baseline?>.setSelectedBaseline(b: Baseline?) { value = b }
private fun MutableState<Baseline?>.setDiffBaseline(b: Baseline?) { value = b }
private fun MutableState<Baseline?>.setMergeBaseline(b: Baseline?) { value = b }
private fun MutableState<String>.setFormName(s: String) { value = s }
private fun MutableState<String>.setFormDescription(s: String) { value = s }
private fun MutableState<String>.setStatusMessage(s: String) { value = s }
private fun MutableState<BaselineDiff?>.setDiffResult(d: BaselineDiff?) { value = d }
private fun MutableState<String>.setDiffError(s: String) { value = s }
private fun MutableState<BaselineDiff?>.setMergeDiff(d: BaselineDiff?) { value = d }
private fun MutableState<String>.setMergeMessage(s: String) { value = s }
private fun MutableState<String?>.setErrorMessage(s: String?) { value = s }
