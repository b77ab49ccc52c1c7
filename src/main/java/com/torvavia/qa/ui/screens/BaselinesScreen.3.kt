package com.torvavia.qa.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.torvavia.qa.data.Baseline
import com.torvavia.qa.data.BaselineDiff
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.errorText
import kotlinx.coroutines.launch

@Composable
fun cancelButton(dialogOpen: MutableState<Boolean>) {
    TextButton(onClick = { setDialogOpen(dialogOpen, false) }) { cancelLabel() }
}

private fun onSaveClick(
    scope: kotlinx.coroutines.CoroutineScope,
    name: MutableState<String>,
    nameError: MutableState<String>,
    busy: MutableState<Boolean>,
    id: MutableState<Int>,
    dialogOpen: MutableState<Boolean>,
    error: MutableState<String>
) {
    // Whitespace-only names count as blank and are rejected before any coroutine starts.
    if (readName(name).isBlank()) {
        setNameError(nameError, "Name required.")
        return
    }
    scope.launch {
        saveBaseline(busy, name, id, dialogOpen, scope, error, nameError)
    }
}

private fun editNameValue(state: MutableState<String>): String = state.value
private fun editName(state: MutableState<String>): String = state.value

private fun onEditSaveClick(
    scope: kotlinx.coroutines.CoroutineScope,
    editName: MutableState<String>,
    editNameError: MutableState<String>,
    baseline: Baseline,
    busy: MutableState<Boolean>,
    editOpen: MutableState<Boolean>,
    error: MutableState<String>
) {
    val name = editNameValue(editName)
    if (name.isBlank()) {
        setEditNameError(editNameError, "Name required.")
        return
    }
    scope.launch {
        updateBaseline(baseline, editName, busy, scope, editOpen, error, editNameError)
    }
}

// Compares a baseline against another one picked from the remaining baselines.
@Composable
private fun DiffDialog(baseline: Baseline, baselines: List<Baseline>, onDismiss: () -> Unit) {
    // The baseline being diffed is left out, so it can never be picked to compare against itself.
    val candidates = baselines.filter { it.id != baseline.id }
    // Defaults to the first candidate, or 0 when there is none. runDiff treats 0 as nothing
    // picked. Without keys, remember keeps this value even if the baseline list changes later.
    val compareTo = remember { mutableStateOf(candidates.firstOrNull()?.id ?: 0) }
    val diff = remember { mutableStateOf<BaselineDiff?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { diffDialogConfirm(onDismiss) },
        title = { diffTitle(baseline) },
        text = {
            diffDialogText(candidates, scope, baseline, compareTo, busy, error, diff)
        }
    )
}

private fun selectedIdValue(id: MutableState<Int>): Int = id.value
private fun setSelectedId(id: MutableState<Int>, value: Int) { id.value = value }
private fun diffValue(diff: MutableState<BaselineDiff?>): BaselineDiff? = diff.value

private fun isBusy(busy: MutableState<Boolean>): Boolean = busy.value
private fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

private fun errorValue(error: MutableState<String>): String = error.value

private fun runDiff(
    scope: kotlinx.coroutines.CoroutineScope,
    compareTo: MutableState<Int>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
    baseline: Baseline,
    diff: MutableState<BaselineDiff?>
) {
    val to = selectedIdValue(compareTo)
    if (to == 0) {
        setDiffError(error, "Pick a baseline to compare against.")
        return
    }
    setBusy(busy, true)
    // Clears any earlier error before a new attempt.
    setDiffError(error, "")
    scope.launch {
        // runCatching turns a thrown request into null, which falls through to "Diff failed.". A
        // response that is not successful shows errorText instead.
        val res = runCatching { Net.api.baselineDiff(baseline.id, selectedIdValue(compareTo)) }.getOrNull()
        if (res != null && res.isSuccessful) {
            setDiff(diff, res.body())
        } else {
            setDiffError(error, res?.let { errorText(it) } ?: "Diff failed.")
        }
        // Reached on success and on failure, so the busy flag always clears once the request
        // finishes.
        setBusy(busy, false)
    }
}

@Composable
private fun diffTitle(baseline: Baseline) {
    // A baseline with an empty name is shown as "Master".
    Text("Diff ${baseline.name.ifEmpty { "Master" }}")
}
