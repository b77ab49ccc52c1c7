/*
 * Lets a user pick a catalog app, browse its baselines, and create, branch, compare and merge them
 * through dialogs. BaselinesScreen owns the state: the catalog apps, the selected app id, the
 * baseline list and one state holder per dialog. It passes the MutableState objects themselves to
 * helpers such as reloadBaselines, NewBaselineButton and BaselineItemContent, so each helper
 * writes its result back into state the screen already observes. Every server call runs in a
 * coroutine from rememberCoroutineScope, and writing its result triggers recomposition. The diff
 * and merge dialogs keep their own local state, and merging is offered only after a preview diff
 * has loaded for the chosen target.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavia.qa.data.Baseline
import com.torvavia.qa.data.BaselineDiff
import com.torvavia.qa.data.CatApp
import com.torvavia.qa.data.DiffItem
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.data.errorText
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.SectionTitle
import com.torvavia.qa.ui.theme.QaColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope

// Screen header, app picker, baseline list and the create / branch / diff / merge dialogs.
@Composable
fun BaselinesScreen(me: WhoAmI, onBack: () -> Unit) {
    // Filled once from the catalog in the LaunchedEffect below and only read after that, to build
    // the app picker options.
    var apps by remember { mutableStateOf<List<CatApp>>(emptyList()) }
    // Kept as a MutableState object, not just a delegated var, so reloadBaselines and the create
    // button can read the current app id when they run rather than a copy captured at composition.
    val appIdState = remember { mutableStateOf("") }
    var appId by appIdState
    // Null means loading and shows the spinner. An empty list means loaded with no baselines.
    val baselinesState = remember { mutableStateOf<List<Baseline>?>(null) }
    val baselines by baselinesState
    var error by remember { mutableStateOf("") }
    // The create dialog is shown while this is true; both of its dismiss paths set it back to
    // false.
    val showCreateState = remember { mutableStateOf(false) }
    var showCreate by showCreateState
    // Each of these three holders opens its dialog when it is non-null and closes it when set to
    // null. The holders are also handed to every list row through BaselineItemContent.
    val branchFromState = remember { mutableStateOf<Baseline?>(null) }
    var branchFrom by branchFromState
    val diffForState = remember { mutableStateOf<Baseline?>(null) }
    var diffFor by diffForState
    val mergeForState = remember { mutableStateOf<Baseline?>(null) }
    var mergeFor by mergeForState
    // Tied to this composable, so coroutines still running when the screen leaves composition are
    // cancelled.
    val scope = rememberCoroutineScope()

    // Loads the baselines of the selected app (with the master) in the background.
    fun reload() = reloadBaselines(scope, appIdState, baselinesState)

    // The Unit key runs this block once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // A thrown request or a null body becomes an empty app list, so the picker is simply empty
        // instead of the screen failing.
        apps = runCatching { Net.api.catalog().body() }.getOrNull()?.groups?.flatMap { it.apps } ?: emptyList()
        apps.forEach { a -> registerAppName(a.id, a.name) }
        // Picks the first catalog app only when none is selected yet. With no apps the id stays
        // empty, and reload then sets an empty list instead of showing the spinner.
        if (appId.isEmpty()) appId = apps.firstOrNull()?.id ?: ""
        reload()
    }

    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { backLabel() }
            // Only admins see the New button. It stays disabled until an app is selected, because
            // a new baseline needs an app id.
            if (me.isAdmin) Button(onClick = { showCreate = true }, enabled = appId.isNotEmpty()) { createLabel() }
        }
        Text("Baselines", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("Repository mode: a Master suite plus branch baselines you can diff & merge.", color = QaColors.muted, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))

        // The selection is written before reload is called, because reloadBaselines reads
        // appIdState.value and would otherwise load the previous app.
        FilterMenu("App", if (appId.isEmpty()) "Pick app" else appName(appId),
            apps.map { it.id to it.name }, Modifier.fillMaxWidth()) { appId = it; reload() }
        if (error.isNotEmpty()) { Spacer(Modifier.height(6.dp)); Text(error, color = QaColors.bad, fontSize = 12.sp) }

        Spacer(Modifier.height(10.dp))
        // Copied into a local val because a delegated property cannot be smart-cast. The null,
        // empty and filled branches below then test one stable value.
        val list = baselines
        if (list == null) {
            Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else if (list.isEmpty()) {
            Text("No baselines for this app yet.", color = QaColors.muted)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Lazy list keys must be unique. reloadBaselines drops the master when its id is
                // already in the list, which keeps a duplicate key out of this call.
                items(list.size, key = { list[it].id }) { i ->
                    with(BaselineItemContent(list, me, branchFromState, diffForState, mergeForState)) { Content(i) }
                }
                // A trailing spacer item, so the last card is not flush with the bottom edge when
                // scrolled to the end.
                item { lazyFooter() }
            }
        }
    }

    // The dialogs sit outside the list branches, so the first baseline can be made too.
    if (showCreate) {
        // These remember calls sit inside the if block, so their state is discarded when the
        // dialog closes. Reopening it therefore starts with empty name, note and error.
        val nameState = remember { mutableStateOf("") }; val errState = remember { mutableStateOf("") }; val noteState = remember { mutableStateOf(""); }
        AlertDialog(onDismissRequest = { showCreate = false },
            confirmButton = { NewBaselineButton(scope, appIdState, nameState, noteState, errState, showCreateState, baselinesState) },
            dismissButton = { TextButton(onClick = { showCreate = false }) { dismissLabel() } },
            title = { Text("New baseline for ${appName(appId)}") },
            text = { NewBaselineFields(nameState, noteState, errState) })
    }

    // The dialog shows while a baseline is held here. Its remembered name and error live only as
    // long as the dialog, so each branch starts blank.
    branchFrom?.let { base ->
        val nameState = remember { mutableStateOf("") }; var name by nameState; val errState = remember { mutableStateOf("") }; var err by errState
        AlertDialog(onDismissRequest = { branchFrom = null },
            confirmButton = {
                Button(onClick = {
                    if (name.isBlank()) { err = "Name required"; return@Button }
                    scope.launch {
                        // Any exception thrown by branchBaseline is caught here and shown in the
                        // dialog as its message, or as "Branch failed." when it has none.
                        runCatching { branchBaseline(base, nameState, branchFromState, scope, appIdState, baselinesState, errState) }
                            .onFailure { err = it.message ?: "Branch failed." }
                    }
                }) { confirmLabel() }
            },
            dismissButton = { TextButton(onClick = { branchFrom = null }) { dismissLabel() } },
            title = { Text("Branch from ${base.name.ifEmpty { "Master" }}") },
            text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Typing only updates the local name. The blank-name check runs again on each
                // Create click, so clearing the field brings the "Name required" error back.
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { nameFieldLabel() }, singleLine = true)
                if (err.isNotEmpty()) Text(err, color = QaColors.bad, fontSize = 12.sp)
            } })
    }

    // orEmpty passes an empty list while the baselines are still loading, so the dialog then has
    // no candidates to compare against.
    diffFor?.let { b -> DiffDialog(b, baselines.orEmpty()) { diffFor = null } }
    // onMerged reloads the baseline list, so a merge result shows up in the screen after the
    // dialog closes.
    mergeFor?.let { b -> MergeDialog(b, baselines.orEmpty(), onDismiss = { mergeFor = null }, onMerged = { reload() }) }
}

/**
 * The RowScope receiver lets these labels be called only inside a Row content lambda, which is
 * where buttons place their content.
 */
@Composable private fun RowScope.backLabel() = Text("← Back")
@Composable private fun RowScope.createLabel() = Text("＋ New")
@Composable private fun RowScope.confirmLabel() = Text("Create")
@Composable private fun RowScope.dismissLabel() = Text("Cancel")
/**
 * Has no receiver because OutlinedTextField's label slot is a plain composable lambda, not a
 * RowScope one.
 */
@Composable private fun nameFieldLabel() = Text("Name")
/**
 * The LazyItemScope receiver limits this footer to use inside a lazy list item.
 */
@Composable private fun LazyItemScope.lazyFooter() = Spacer(Modifier.height(24.dp))

// Loads the baselines of the selected app. The list is null while loading; a failed request
// gives an empty list. The master baseline is added when the list does not already hold it.
fun reloadBaselines(scope: CoroutineScope, appId: MutableState<String>, list: MutableState<List<Baseline>?>) {
    // With no app selected there is nothing to fetch. The list becomes empty rather than null, so
    // the screen shows the empty message and not an endless spinner.
    if (appId.value.isEmpty()) {
        list.value = emptyList()
        return
    }
    // Setting null first makes the screen show the spinner until the coroutine stores a result.
    list.value = null
    scope.launch {
        // A thrown request gives a null response, and so an empty list below, the same as an app
        // with no baselines.
        val resp = runCatching { Net.api.baselines(appId.value).body() }.getOrNull()
        val baselines = resp?.baselines ?: emptyList()
        // Example: the response has baselines with ids 3 and 5 and a master with id 1, so the
        // master is kept. If the master's id were 5 it would already be listed, takeIf would give
        // null, and it would not be added twice.
        val master = resp?.master?.takeIf { m -> baselines.none { it.id == m.id } }
        // Sorting by descending id puts higher ids first. The first example above yields ids 5, 3,
        // 1, wherever the master falls among them.
        list.value = (listOfNotNull(master) + baselines).sortedByDescending { it.id }
    }
}

@Composable
private fun NewBaselineTitle(appId: MutableState<String>) {
    Text("New baseline \u00b7 " + appName(appId.value))
}

@Composable
private fun NewBaselineFields(name: MutableState<String>, note: MutableState<String>, error: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Both fields write straight into the MutableState objects the dialog created, which
        // NewBaselineButton reads when clicked.
        OutlinedTextField(value = name.value, onValueChange = { name.value = it }, label = { Text("Name") }, singleLine = true)
        OutlinedTextField(value = note.value, onValueChange = { note.value = it }, label = { Text("Description") })
        if (error.value.isNotEmpty()) {
            Text(error.value, color = QaColors.bad, fontSize = 12.sp)
        }
    }
}

@Composable
private fun NewBaselineButton(
    scope: CoroutineScope,
    appId: MutableState<String>,
    name: MutableState<String>,
    note: MutableState<String>,
    error: MutableState<String>,
    showNew: MutableState<Boolean>,
    list: MutableState<List<Baseline>?>,
) {
    // Keyed only on scope, yet it stays current because it captures the MutableState holders, not
    // their values. Each click reads the name, note and app id as they are at that moment.
    val onClick: () -> Unit = remember(scope) { {
        // A blank name never reaches the server. The error appears under the fields and the dialog
        // stays open.
        if (name.value.isBlank()) error.value = "Name required"
        else scope.launch {
            // Any exception from createBaselineAction is caught and shown in the dialog, with
            // "Create failed." when the exception has no message.
            runCatching { createBaselineAction(appId, name, note, showNew, scope, list, error) }
                .onFailure { error.value = it.message ?: "Create failed." }
        }
    } }
    Button(onClick = onClick) { Text("Create") }
}

// Compares a baseline against another one picked from the remaining baselines.
@Composable
private fun DiffDialog(baseline: Baseline, baselines: List<Baseline>, onDismiss: () -> Unit) {
    // The baseline being diffed is left out, so it can never be compared against itself.
    val candidates = baselines.filter { it.id != baseline.id }
    // Defaults to the first candidate. 0 stands for nothing selected, which happens when there are
    // no candidates, and runDiff refuses to send a request for it.
    val compareTo = remember { mutableStateOf(candidates.firstOrNull()?.id ?: 0) }
    // Stays null until a compare succeeds. The counts and item list are drawn only once a diff is
    // held.
    val diff = remember { mutableStateOf<BaselineDiff?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { diffDialogAction(onDismiss) },
        title = { diffTitle(baseline) },
        text = {
            diffDialogText(candidates, scope, baseline, compareTo, busy, error, diff)
        }
    )
}

/**
 * Thin accessors over the dialog's MutableState holders, used by runDiff.
 */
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
    // The choice is checked before anything else, so an unset target only shows a message and
    // starts no request.
    val to = selectedIdValue(compareTo)
    if (to == 0) {
        error.setDiffError("Pick a baseline to compare against.")
        return
    }
    // Busy disables the Compare button, which keeps a second request from starting while one is
    // running. The old error is cleared as the new request begins.
    setBusy(busy, true)
    error.setDiffError("")
    scope.launch {
        // The id sent is read from the state again when the coroutine runs. An exception is caught
        // and becomes a null result, handled by the else branch below.
        val res = runCatching { Net.api.baselineDiff(baseline.id, selectedIdValue(compareTo)) }.getOrNull()
        // A diff already on screen stays there when a later compare fails. Only the error text
        // changes.
        if (res != null && res.isSuccessful) {
            diff.setDiffResult(res.body())
        } else {
            // An HTTP error response is turned into text by errorText. A request that threw at all
            // shows "Diff failed."
            error.setDiffError(res?.let { errorText(it) } ?: "Diff failed.")
        }
        // Runs after both outcomes, so the Compare button is enabled again even after a failure.
        setBusy(busy, false)
    }
}

@Composable
private fun diffTitle(baseline: Baseline) {
    Text("Diff ${baseline.name.ifEmpty { "Master" }}")
}

/**
 * Body of the diff dialog: the baseline to compare against (never the baseline itself), Compare,
 * and the counts and per-item changes.
 */
@Composable
private fun diffDialogText(
    candidates: List<Baseline>,
    scope: CoroutineScope,
    baseline: Baseline,
    compareTo: MutableState<Int>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    diffState: MutableState<BaselineDiff?>,
) {
    // Reading the states through delegates in this composable makes it recompose whenever runDiff
    // writes busy, error or the result.
    val selectedId by compareTo
    val diff by diffState
    val comparing by busy
    val diffError by error
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // An unnamed baseline is the master baseline.
                val compareOpts = candidates.map { b -> b.id.toString() to (b.name.ifEmpty { "Master" }) }
                // Falls back to "Pick" when the stored id matches no candidate, for example 0 when
                // no other baseline exists.
                val selectedLabel = candidates.firstOrNull { it.id == selectedId }?.let { if (it.name.isEmpty()) "Master" else it.name } ?: "Pick"
                // Options carry ids as strings. onPick parses them back, and any text that is not
                // a number becomes 0, which runDiff rejects.
                FilterMenu(
                    label = "Against",
                    current = selectedLabel,
                    options = compareOpts,
                    modifier = Modifier.fillMaxWidth(),
                    onPick = { v -> compareTo.value = v.toIntOrNull() ?: 0 }
                )
                // Compare is the only thing that sends a request. Picking another baseline alone
                // does not refresh a diff already shown.
                Button(
                    onClick = { runDiff(scope, compareTo, error, busy, baseline, diffState) },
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
                        // These counts come from the response's count fields, not from the lengths
                        // of the item lists drawn below.
                        Pill("+${d.added} added", "pass")
                        Pill("-${d.removed} removed", "fail")
                        Pill("~${d.changed} changed", "warn")
                    }
                    // Each diff item paired with the label of its kind of change.
                    val items = run {
                        // Gathers all four item lists into one sequence with a label each. Items
                        // from the generic items list keep their own change text, and an empty one
                        // is labelled "changed".
                        val out = mutableListOf<Pair<DiffItem, String>>()
                        d.added_items.forEach { out.add(it to "added") }
                        d.removed_items.forEach { out.add(it to "removed") }
                        d.changed_items.forEach { out.add(it to "changed") }
                        // Example: a generic item whose change is "added" is shown with the green
                        // added pill, while one with an empty change is drawn as "changed".
                        d.items.forEach { out.add(it to it.change.ifEmpty { "changed" }) }
                        out
                    }
                    // The fixed 260 dp height with its own scroll keeps a long item list from
                    // stretching the dialog. The outer column scrolls separately.
                    Column(
                        modifier = Modifier
                            .height(260.dp)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        items.forEach { (item, label) -> DiffItemRow(item, label) }
                        // Shown only when all four lists are empty, even if the counts above are
                        // not zero.
                        if (items.isEmpty()) Text(
                            text = "No differences.",
                            color = QaColors.muted,
                            fontSize = 13.sp
                        )
                    }
                }
            }
}

// The action button used in the diff dialog and the row that draws a single diff item
// with its status pill, case number, name and detail.

@Composable
private fun diffDialogAction(onClick: () -> Unit) {
    // The diff dialog has only this close action. Comparing is started by the Compare button
    // inside the dialog body.
    TextButton(onClick = onClick) { Text("Close") }
}

@Composable
private fun DiffItemRow(item: DiffItem, status: String) {
    // Maps the label to a pill tone: added gives pass, removed gives fail, and any other label,
    // "changed" included, gives warn.
    val tone = when (status) { "added" -> "pass"; "removed" -> "fail"; else -> "warn" }
    QaCard {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Pill(status, tone)
            // A caseId of 0 means no case number to show. %04d pads to at least four digits, so 7
            // gives TC-0007 and 12345 stays TC-12345.
            if (item.caseId != 0) Text("TC-" + "%04d".format(item.caseId),
                fontSize = 11.sp, fontWeight = FontWeight.Bold, color = QaColors.accent)
        }
        // An empty name or detail is skipped entirely, so no blank lines are drawn in the card.
        if (item.name.isNotEmpty()) Text(item.name, fontSize = 13.sp,
            modifier = Modifier.padding(top = 2.dp))
        if (item.detail.isNotEmpty()) Text(item.detail, fontSize = 12.sp, color = QaColors.muted)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MergeDialog(
    src: Baseline, all: List<Baseline>, onDismiss: () -> Unit, onMerged: () -> Unit,
) {
    val targets = all.filter { it.id != src.id }
    // Preselects the first master among the targets, then the first target of any kind, then 0.
    // The source is never offered because it was filtered out of the targets.
    val intoState = remember { mutableStateOf(targets.firstOrNull { it.is_master }?.id ?: targets.firstOrNull()?.id ?: 0) }
    var into by intoState
    var diff by remember { mutableStateOf<BaselineDiff?>(null) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errState = remember { mutableStateOf("") }
    var err by errState
    val resolutions = remember { mutableStateMapOf<Int, String>() }
    val scope = rememberCoroutineScope()

    // Loads the diff between the source and the selected target baseline.
    fun preview() {
        // An unset target only shows a message and sends no request.
        if (into == 0) { err = "Pick a target baseline."; return }
        busy = true; err = ""
        scope.launch {
            // Diff direction is source first and target second. An exception becomes a null result
            // and falls through to the "Preview failed." text.
            val r = runCatching { Net.api.baselineDiff(src.id, into) }.getOrNull()
            if (r?.isSuccessful == true) {
                diff = r.body()
                // Seed resolutions: default to "source" (changed → source wins) for changed cases
                resolutions.clear()
                // Resolutions are keyed by caseId, so two changed items sharing a caseId also
                // share one choice. The map is cleared first so choices from an earlier preview
                // are dropped.
                diff?.changed_items?.forEach { resolutions[it.caseId] = "source" }
            } else err = r?.let { errorText(it) } ?: "Preview failed."
            // Reset after success and failure alike, so both buttons work again.
            busy = false
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (diff == null) {
                // Until a diff is loaded the confirm slot offers only Preview, so a merge cannot
                // be applied without first seeing its conflicts.
                TextButton(enabled = !busy, onClick = { preview() }) { Text("Preview") }
            } else {
                // Busy is set before the coroutine starts, so the button is disabled and reads
                // "Merging…" until performMerge or the failure handler changes the state.
                TextButton(enabled = !busy, onClick = {
                    busy = true; err = ""
                    scope.launch {
                        // A failed merge shows the error and re-enables the button; a done merge
                        // reloads the list and closes the dialog.
                        runCatching { performMerge(src, onMerged, onDismiss, intoState, resolutions, busyState, errState) }
                            .onFailure { err = it.message ?: "Merge failed."; busy = false }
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
                    // Picking a chip clears the loaded diff and the error, which puts the confirm
                    // button back to Preview. Apply merge then always refers to a diff of the
                    // target currently selected.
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
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        // The changed count is shown as conflicts, because each changed case needs
                        // a source or target choice below.
                        Pill("+${d.added}", "pass")
                        Pill("-${d.removed}", "fail")
                        Pill("~${d.changed} conflicts", "warn")
                    }
                    // With no changed items there is nothing to resolve, and the merge can be
                    // applied as it stands.
                    if (d.changed_items.isEmpty()) {
                        Text("No conflicts — clean merge.", color = QaColors.ok, fontSize = 13.sp)
                    } else {
                        SectionTitle("Resolve ${d.changed_items.size} conflict(s)")
                        Column(
                            modifier = Modifier.height(240.dp).verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // The list reads the resolutions map, which is snapshot state, so
                            // picking a chip redraws both chips of that row with the new choice.
                            d.changed_items.forEach { item ->
                                // Cases without an explicit choice keep the source version
                                val chosen = resolutions[item.caseId] ?: "source"
                                QaCard {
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
                                        // Each chip writes only its own case's entry in the map,
                                        // leaving the other conflicts unchanged.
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

@Composable
private fun ResolutionChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Keeps no state of its own. The caller decides which chip is selected, and both button styles
    // use the same padding so they keep the same size when toggled.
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

/**
 * One-line setters that write a MutableState's value under a name specific to each use.
 */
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
/**
 * runDiff stores the response body here. A null body leaves the diff unset, so nothing appears
 * below the Compare button.
 */
private fun MutableState<BaselineDiff?>.setDiffResult(d: BaselineDiff?) { value = d }
/**
 * An empty string clears the message, which hides the error text in the diff dialog.
 */
private fun MutableState<String>.setDiffError(s: String) { value = s }
private fun MutableState<BaselineDiff?>.setMergeDiff(d: BaselineDiff?) { value = d }
private fun MutableState<String>.setMergeMessage(s: String) { value = s }
private fun MutableState<String?>.setErrorMessage(s: String?) { value = s }
