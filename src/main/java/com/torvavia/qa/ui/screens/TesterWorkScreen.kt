/*
 * Lets a reviewer check testers' executed cases, then approve them in bulk or send them through a
 * server-side verify gate. TesterWorkScreen keeps all screen state in remembered MutableState
 * holders and passes them to the top-level helpers. reload fetches the tester summaries, then the
 * work items for the current tester, status and days filters, and trims the selection to rows that
 * are still signed off. doBulkApprove and doVerifyApprove set a shared busy flag and call the API.
 * They then post a status message, may fill the result dialog, and call reload on success.
 * TwWorkRow adds or removes ids in the shared selection and expansion sets, and WorkItemCard draws
 * each row.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.TwBulkApproveReq
import com.torvavia.qa.data.TwTesterSummary
import com.torvavia.qa.data.TwVerifyApproveAllReq
import com.torvavia.qa.data.TwVerifyApproveReq
import com.torvavia.qa.data.TwWorkItem
import com.torvavia.qa.data.errorText
import com.torvavia.qa.data.fmtMin
import com.torvavia.qa.data.parseTwBulkResult
import com.torvavia.qa.data.parseTwItems
import com.torvavia.qa.data.parseTwSummary
import com.torvavia.qa.data.parseTwVerifyResult
import com.torvavia.qa.ui.Loading
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.prioKind
import com.torvavia.qa.ui.stepVerdict
import com.torvavia.qa.ui.tcVerdict
import com.torvavia.qa.ui.theme.QaColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sentinel meaning "no filter" for both the tester and status states; the tester strip tests it
 * with isEmpty(), and it is sent unchanged to testerWork.
 */
private const val ALL = ""

// Status filter values mapped to friendly labels; "" means every status.
private val TW_STATUS_OPTIONS = listOf(
    ALL to "All statuses",
    "signed_off" to "Awaiting approval",
    "approved" to "Approved",
    "rejected" to "Rejected",
    "reopened" to "Retest",
)

// 1-decimal percent, no useless ".0".
private fun pct(v: Double) = (Math.round(v * 10) / 10.0).let {
    // Rounds to one decimal through a Long: 12.34 gives round(123.4)=123, then 12.3, so "12.3%";
    // 50.0 gives 500, then 50.0, whose remainder by 1 is zero, so "50%".
    if (it % 1.0 == 0.0) "${it.toInt()}%" else "$it%"
}

/** Tester work review: tester filter strip, status and days filters, bulk approve,
 * verify dialog and a result dialog. */
@Composable
fun TesterWorkScreen(onBack: () -> Unit) {
    // Coroutines from reload, doBulkApprove and doVerifyApprove run in this composition-bound
    // scope and are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Both lists stay null until reload first assigns them; while either is null the screen shows
    // Loading instead of the content.
    val testers = remember { mutableStateOf<List<TwTesterSummary>?>(null) }
    val workItems = remember { mutableStateOf<List<TwWorkItem>?>(null) }
    // Default filters are all testers, all statuses and the last 30 days; reload reads these
    // states each time it runs.
    val tester = remember { mutableStateOf(ALL) }
    val status = remember { mutableStateOf(ALL) }
    val days = remember { mutableStateOf(30) }
    // Selection and expansion hold item ids, not list positions, so they survive a reload that
    // reorders rows.
    val selected = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val expanded = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val note = remember { mutableStateOf("") }
    val bulkMsg = remember { mutableStateOf("") }
    // Shared busy flag for both bulk approve and verify; it disables their buttons and makes
    // either helper return early.
    val bulkRunning = remember { mutableStateOf(false) }
    val verifying = remember { mutableStateOf(false) }
    // A non-null value opens the result dialog; Close or dismiss sets it back to null.
    val result = remember { mutableStateOf<TwResultDlg?>(null) }

    // Keyed on Unit, so the first load runs only once per entry into the composition; later loads
    // come from filter taps and completed actions.
    LaunchedEffect(Unit) { reload(scope, days, testers, tester, status, workItems, selected) }

    // Read once per composition, so signedOffIds and the list below see the same snapshot.
    val iList = workItems.value
    // Ids of reviews still waiting for approval.
    val signedOffIds = iList
        ?.filter { it.status == "signed_off" && it.id > 0 }
        ?.map { it.id }
        ?: emptyList()

    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        TextButton(onClick = onBack) { Text("← Back") }
        Text("Tester work review", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("Executed cases per tester → approve honest work, bounce the rest",
            color = QaColors.muted, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))

        val tList = testers.value
        // Column is inline, so this return leaves TesterWorkScreen entirely; the verify and result
        // dialogs below are not composed while loading.
        if (tList == null || iList == null) { Loading(); return }

        // Tester strip: clickable chips, one per tester plus "All".
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Counts cases across every loaded summary, shown on the "All" chip.
            val totalDone = tList.sumOf { it.casesExecuted }
            TesterChip("All", "$totalDone cases", "every tester",
                selected = tester.value.isEmpty(),
            ) { tester.value = ALL; reload(scope, days, testers, tester, status, workItems, selected) }
            for (t in tList) {
                // A blank name falls back to the email, but the filter value stored on tap is
                // always the email.
                val nm = t.name.ifBlank { t.email }
                val subMain = "${t.casesExecuted} cases · ${pct(t.passRatePct)} pass"
                val subSub = "${pct(t.evidencePct)} evid · avg ${fmtMin(t.avgMinutes)}"
                TesterChip(
                    nm, subMain, subSub,
                    selected = tester.value == t.email && tester.value.isNotEmpty(),
                ) {
                    tester.value = t.email
                    reload(scope, days, testers, tester, status, workItems, selected)
                }
            }
        }
        Spacer(Modifier.height(8.dp))

        // Filters row: Status | Days
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Shows the friendly label for the current key; a key not in the option list is shown
            // as raw text.
            FilterMenu("Status", TW_STATUS_OPTIONS.firstOrNull { it.first == status.value }?.second ?: status.value,
                TW_STATUS_OPTIONS, Modifier.weight(1f),
            ) { v -> status.value = v; reload(scope, days, testers, tester, status, workItems, selected) }
            // FilterMenu hands back the option key as a string; a key that is not a number falls
            // back to 30 days.
            FilterMenu("Days", "Last ${days.value} days",
                listOf("7" to "Last 7 days", "30" to "Last 30 days", "90" to "Last 90 days"),
                Modifier.weight(1f),
            ) { v ->
                days.value = v.toIntOrNull() ?: 30
                // The day count is stored before reload, because reload reads days.value inside
                // its coroutine for both requests.
                reload(scope, days, testers, tester, status, workItems, selected)
            }
        }
        if (bulkMsg.value.isNotEmpty()) Text(bulkMsg.value, color = QaColors.accent, fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp))

        // The select-all row appears only when the loaded list has approvable rows; otherwise a
        // small spacer keeps the layout steady.
        if (signedOffIds.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Ticked only when the selection covers every signed-off id. Unticking clears the
                // whole selection, and ticking replaces it with exactly those ids.
                Checkbox(
                    checked = selected.value.isNotEmpty() && selected.value.containsAll(signedOffIds),
                    onCheckedChange = { on -> selected.value = if (on) signedOffIds.toSet() else emptySet() },
                )
                Text("Select all signed-off (${signedOffIds.size})", fontSize = 13.sp)
            }
        } else {
            Spacer(Modifier.height(6.dp))
        }

        // weight(1f) gives the list the leftover height, keeping the action bar below it on
        // screen.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { Text("${iList.size} review(s)", color = QaColors.muted, fontSize = 12.sp) }
            if (iList.isEmpty()) {
                item { Text("Nothing to review.", color = QaColors.muted, fontSize = 13.sp) }
            }
            // Each row gets the shared sets, not a copy, so ticking or expanding updates the
            // screen-level state directly.
            items(iList) { w -> TwWorkRow(w, selected, expanded) }
            item { Spacer(Modifier.height(8.dp)) }
        }

        // Action bar: optional note, approve selected, verify selected/all.
        Column(Modifier.fillMaxWidth().padding(top = 6.dp)) {
            // The note field appears only with a selection, because only bulk approve sends it.
            if (selected.value.isNotEmpty()) {
                OutlinedTextField(
                    value = note.value,
                    onValueChange = { note.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Note (optional)") },
                    singleLine = true,
                )
                Spacer(Modifier.height(6.dp))
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (selected.value.isNotEmpty()) {
                    // Passes the current selection, busy flag and note as values plus setter
                    // lambdas. The helper therefore sees a fixed snapshot for this tap and writes
                    // back only through the setters.
                    Button(
                        onClick = {
                            doBulkApprove(scope, selected.value, bulkRunning.value, note.value,
                                { bulkRunning.value = it }, { bulkMsg.value = it.orEmpty() }, { result.value = it },
                                { note.value = it }) { reload(scope, days, testers, tester, status, workItems, selected) }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !bulkRunning.value,
                    ) { Text("✔ Approve ${selected.value.size} selected") }
                }
                // Only opens the confirm dialog; the label tells whether the gate will run on the
                // selection or on everything matching the filters.
                OutlinedButton(
                    onClick = { verifying.value = true },
                    modifier = Modifier.weight(1f),
                    enabled = !bulkRunning.value,
                ) { Text(if (selected.value.isEmpty()) "🛡 Verify & auto-approve" else "🛡 Verify selected") }
            }
        }
    }

    // Verify & auto-approve confirm dialog
    if (verifying.value) {
        // With 3 rows selected this reads "3 selected review(s)". With none selected, tester "x"
        // and 30 days, it reads "every signed-off review by x in the last 30 days".
        val scopeLbl = if (selected.value.isNotEmpty()) "${selected.value.size} selected review(s)"
        else "every signed-off review" +
            (if (tester.value.isNotEmpty()) " by ${tester.value}" else "") +
            " in the last ${days.value} days"
        // Confirm hides the dialog before starting the request; the result shows up later as the
        // status message and result dialog.
        AlertDialog(
            onDismissRequest = { verifying.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        verifying.value = false
                        doVerifyApprove(scope, bulkRunning.value, selected.value, days.value, tester.value,
                            { bulkRunning.value = it }, { bulkMsg.value = it.orEmpty() }, { result.value = it }) {
                            reload(scope, days, testers, tester, status, workItems, selected)
                        }
                    },
                    enabled = !bulkRunning.value,
                ) { Text(if (bulkRunning.value) "…" else "Verify & auto-approve all") }
            },
            dismissButton = {
                TextButton(onClick = { verifying.value = false }) { Text("Cancel") }
            },
            title = { Text("Verify") },
            text = { Text("Re-check $scopeLbl against the evidence rules (note on bad/blocked, evidence on must-have steps, good length). Clean ones auto-APPROVE; dishonest ones stay raised for you. Nothing is rejected automatically.") },
        )
    }

    // Result / summary dialog
    result.value?.let { dlg ->
        AlertDialog(
            onDismissRequest = { result.value = null },
            confirmButton = { TextButton(onClick = { result.value = null }) { Text("Close") } },
            title = { Text(dlg.title) },
            text = {
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    // The head line is always shown; bullet lines follow only when the action
                    // returned per-review details.
                    Text(dlg.head, fontWeight = FontWeight.SemiBold)
                    if (dlg.lines.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        for (ln in dlg.lines) {
                            Text("• $ln", fontSize = 13.sp, modifier = Modifier.padding(bottom = 4.dp))
                        }
                    }
                }
            },
        )
    }
}

private fun testerSummaries(state: MutableState<List<TwTesterSummary>>): List<TwTesterSummary> {
    return state.value
}

private fun workItems(state: MutableState<List<TwWorkItem>>): List<TwWorkItem> {
    return state.value
}

private fun tester(state: MutableState<String>): String {
    return state.value
}

private fun status(state: MutableState<String>): String {
    return state.value
}

private fun days(state: MutableState<Int>): Int {
    return state.value
}

private fun setDays(state: MutableState<Int>, i: Int) {
    state.value = i
}

/**
 * reload reads the current selection through this before intersecting it with the freshly loaded
 * ids.
 */
fun selectedIds(state: MutableState<Set<Int>>): Set<Int> {
    return state.value
}

fun currentSelectedIds(state: MutableState<Set<Int>>): Set<Int> {
    return state.value
}

private fun dialogTitle(state: MutableState<String>): String {
    return state.value
}

private fun dialogMessage(state: MutableState<String>): String {
    return state.value
}

private fun isLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLoading(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun showResult(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setShowResult(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun resultDialog(state: MutableState<TwResultDlg>): TwResultDlg {
    return state.value
}

/**
 * Runs both requests one after another in a single coroutine, so summaries are assigned before
 * items. runCatching turns a thrown call into a null body, which is handed to the parser instead
 * of stopping the coroutine.
 */
private fun reload(
    scope: CoroutineScope,
    days: MutableState<Int>,
    testers: MutableState<List<TwTesterSummary>?>,
    tester: MutableState<String>,
    status: MutableState<String>,
    items: MutableState<List<TwWorkItem>?>,
    selected: MutableState<Set<Int>>,
) {
    scope.launch {
        val sums = runCatching {
            // Uses only the days filter, so the tester strip always lists every tester regardless
            // of the chosen tester or status.
            Net.api.testerWorkSummary(days.value).body()
        }.getOrNull()
        setTesterSummaries(testers, parseTwSummary(sums))

        val work = runCatching {
            Net.api.testerWork(
                tester = tester.value,
                status = status.value,
                days = days.value,
            ).body()
        }.getOrNull()
        // The parsed list is assigned even after a failed call, which replaces the previous rows
        // with whatever the parser returns.
        val list = parseTwItems(work)
        setWorkItems(items, list)

        // Keep selection only for loaded signed-off rows.
        val valid = list.filter { it.status == "signed_off" && it.id > 0 }.map { it.id }.toSet()
        setSelectedItems(selected, selectedIds(selected).intersect(valid))
    }
}

/**
 * The `busy` and `selected` arguments are snapshots taken when the button was tapped; all results
 * go back through the callbacks.
 */
private fun doBulkApprove(
    scope: CoroutineScope, selected: Set<Int>, busy: Boolean, note: String,
    setBusy: (Boolean) -> Unit, setMsg: (String?) -> Unit, setResultDlg: (TwResultDlg?) -> Unit,
    setNote: (String) -> Unit, reload: () -> Unit
) {
    val ids = selected.toList()
    // Returns without a request when nothing is selected or another action is running.
    if (ids.isEmpty() || busy) return
    // Busy is set and the old message cleared before launching, so the buttons disable at once.
    setBusy(true); setMsg("")
    scope.launch {
        // The note is trimmed before sending; a call that throws becomes null and takes the
        // network-error branch.
        val res = runCatching { Net.api.twBulkApprove(TwBulkApproveReq(ids, note.trim())) }.getOrNull()
        // Busy is cleared before branching, so both success and failure re-enable the buttons.
        setBusy(false)
        if (res?.isSuccessful == true) {
            val r = parseTwBulkResult(res.body()!!)
            // With 5 approved and 2 failed this reads "Approved 5 ✓ · 2 failed"; with no failures
            // the suffix is dropped.
            setMsg("Approved ${r.approvedCount} ✓" + if (r.failedCount > 0) " · ${r.failedCount} failed" else "")
            // The dialog opens only when the server lists per-review failures, each shown as
            // "Review #id — reason".
            if (r.failed.isNotEmpty()) {
                setResultDlg(TwResultDlg(
                    "Bulk approve result",
                    "✔ Approved: ${r.approvedCount}   ✗ Failed: ${r.failedCount}",
                    r.failed.map { (tid, why) -> "Review #$tid — $why" }
                ))
            }
            // Note clearing and reload happen only on success, so a failed attempt keeps the typed
            // note and the selection.
            setNote(""); reload()
        } else setMsg(res?.errorText() ?: "Network error")
    }
}

/**
 * Unlike bulk approve, this runs with an empty selection too, switching to the filter-wide
 * request.
 */
private fun doVerifyApprove(
    scope: CoroutineScope, busy: Boolean, selected: Set<Int>, days: Int, tester: String,
    setBusy: (Boolean) -> Unit, setMsg: (String?) -> Unit, setResultDlg: (TwResultDlg?) -> Unit,
    reload: () -> Unit
) {
    if (busy) return
    setBusy(true); setMsg("")
    scope.launch {
        // With no selection, the gate runs over everything matching the current days/tester filter
        val res = runCatching {
            // Sends the selected ids when there are any; otherwise sends the current days and
            // tester filter, with the status filter left out.
            if (selected.isNotEmpty())
                Net.api.twVerifyApprove(TwVerifyApproveReq(selected.toList()))
            else
                Net.api.twVerifyApproveAll(TwVerifyApproveAllReq(true, days, tester))
        }.getOrNull()
        setBusy(false)
        if (res?.isSuccessful == true) {
            val r = parseTwVerifyResult(res.body()!!)
            // With 4 approved and 1 reassigned this reads "Gate: 4 approved · 1 bounced".
            setMsg("Gate: ${r.approvedCount} approved · ${r.reassignedCount} bounced")
            // On success the dialog always opens, with only the head line when nothing was
            // reassigned.
            setResultDlg(TwResultDlg(
                "🛡 Verify gate result",
                "✔ Auto-approved: ${r.approvedCount}   ↩ Bounced to retest: ${r.reassignedCount}",
                r.reassigned.map { (tid, why) -> "Review #$tid — $why" }
            ))
            reload()
        } else setMsg(res?.errorText() ?: "Network error")
    }
}

// Approving closes the dialog before the gate runs.
@Composable
private fun ApproveGateDialog(
    subject: String,
    showGate: MutableState<Boolean>,
    onApprove: () -> Unit,
) {
    // Every exit (outside tap, Cancel, Run gate) clears showGate, so the caller only needs to set
    // it true to show the dialog.
    AlertDialog(
        onDismissRequest = { showGate.value = false },
        title = { Text("Verify-bundle gate") },
        text = {
            Text(
                "Runs the strict approval gate on $subject.\n\nIt approves only honest, current, evidenced work \u2014 the rest is bounced back to the tester's retest queue with a reason."
            )
        },
        confirmButton = {
            Button(onClick = {
                showGate.value = false
                onApprove()
            }) { Text("Run gate") }
        },
        dismissButton = {
            TextButton(onClick = { showGate.value = false }) { Text("Cancel") }
        },
    )
}

@Composable
private fun TesterChip(name: String, verified: String, evidence: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.clickable { onClick() },
        shape = RoundedCornerShape(12.dp),
        color = if (selected) QaColors.accent.copy(alpha = 0.18f) else MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Text(
                text = name,
                color = if (selected) QaColors.accent else MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = verified,
                color = QaColors.muted,
                fontSize = 10.5.sp,
                maxLines = 1,
            )
            Text(
                text = evidence,
                color = QaColors.muted,
                fontSize = 10.5.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * Tapping anywhere on the card toggles expansion; the checkbox, when shown, handles selection on
 * its own.
 */
@Composable private fun WorkItemCard(
    item: TwWorkItem, expanded: Boolean, checked: Boolean,
    onCheckedChange: (Boolean) -> Unit, onToggleExpand: () -> Unit,
) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onToggleExpand)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only signed-off items that exist on the server can be selected for approval
            if (item.status == "signed_off" && item.id > 0) {
                Checkbox(checked, onCheckedChange)
            }
            Column(Modifier.weight(1f)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (item.tcNo.isNotEmpty()) Text(item.tcNo, color = QaColors.accent, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                    if (item.priority.isNotEmpty()) Pill(item.priority, prioKind(item.priority))
                    // A blank status reaches tcVerdict as null, not as an empty string.
                    val (vLabel, vKind) = tcVerdict(item.status.ifBlank { null })
                    Pill(vLabel, vKind)
                }
                if (item.name.isNotEmpty()) Text(item.name, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 2.dp))
                // Joins only the present parts: a row with a tester and run id 3 but no app or
                // duration reads "tester · run #3"; with none of them the line is empty.
                Text(
                    listOfNotNull(
                        item.tester.takeIf { it.isNotBlank() },
                        item.app.takeIf { it.isNotEmpty() }?.let { appName(it) },
                        item.durationMin.takeIf { it > 0 }?.let { fmtMin(it) },
                        item.runId.takeIf { it > 0 }?.let { "run #$it" },
                    ).joinToString(" · "),
                    color = QaColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp),
                )
                if (item.signoffNote.isNotBlank()) {
                    Text("✎ ${item.signoffNote}", fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
                }
            }
            Text(if (expanded) "▾" else "▸", color = QaColors.muted, fontSize = 14.sp, modifier = Modifier.padding(start = 6.dp))
        }

        // The expanded section lists each step verdict with its note and evidence, then the
        // sign-off evidence, then who signed off and who approved, when present.
        if (expanded) {
            Spacer(Modifier.height(6.dp))
            if (item.steps.isEmpty()) {
                Text("No per-step verdicts recorded.", color = QaColors.muted, fontSize = 12.sp)
            }
            item.steps.forEachIndexed { i, s ->
                Row(Modifier.fillMaxWidth().padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Steps are numbered from 1, and a blank title is shown as "step".
                    Text("${i + 1}. ${s.title.ifBlank { "step" }}",
                        modifier = Modifier.weight(1f), fontSize = 13.sp)
                    // stepVerdict gets the note as well as the status, with a blank status passed
                    // as null.
                    val (sLabel, sKind) = stepVerdict(s.status.ifBlank { null }, s.note)
                    Pill(sLabel, sKind)
                }
                if (s.note.isNotBlank()) {
                    Text(s.note, color = QaColors.muted, fontSize = 12.sp,
                        modifier = Modifier.padding(start = 12.dp))
                }
                if (s.evidence.isNotEmpty()) {
                    Text("📎 ${s.evidence.joinToString("  ")}",
                        color = QaColors.accent, fontSize = 11.sp, maxLines = 2,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 12.dp))
                }
            }

            if (item.signoffEvidence.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text("Sign-off evidence", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Text(item.signoffEvidence.joinToString("  "),
                    color = QaColors.accent, fontSize = 11.sp)
            }
            // Shown when either the signer or the time is present; the time suffix is added only
            // when non-blank.
            if (item.signoffBy.isNotBlank() || item.signoffAt.isNotBlank()) {
                Text("🧪 signed off by ${item.signoffBy}" +
                    (if (item.signoffAt.isNotBlank()) " · ${item.signoffAt}" else ""),
                    color = QaColors.muted, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
            }
            // Approval notes are added after a dash only when non-blank; this line uses the ok
            // colour to set it apart from the sign-off line.
            if (item.approvedBy.isNotBlank() || item.approvedAt.isNotBlank()) {
                Text("🛡 approved by ${item.approvedBy}" +
                    (if (item.approvedAt.isNotBlank()) " · ${item.approvedAt}" else "") +
                    (if (item.approvalNote.isNotBlank()) " — ${item.approvalNote}" else ""),
                    color = QaColors.ok, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
            }
        }
    }
}

private fun setTesterSummaries(state: MutableState<List<TwTesterSummary>?>, list: List<TwTesterSummary>) { state.value = list }
private fun setWorkItems(state: MutableState<List<TwWorkItem>?>, list: List<TwWorkItem>) { state.value = list }
private fun setSearchQuery(state: MutableState<String>, s: String) { state.value = s }
private fun setTesterFilter(state: MutableState<String>, s: String) { state.value = s }
/**
 * reload writes the pruned selection through this after each load.
 */
private fun setSelectedItems(state: MutableState<Set<Int>>, set: Set<Int>) { state.value = set }
private fun setExpandedItems(state: MutableState<Set<Int>>, set: Set<Int>) { state.value = set }
private fun setAppFilter(state: MutableState<String>, s: String) { state.value = s }
private fun setVerdictFilter(state: MutableState<String>, s: String) { state.value = s }
private fun setResultDialog(state: MutableState<TwResultDlg>, dlg: TwResultDlg) { state.value = dlg }

// One review row: selection and expansion are keyed by item.id, not index, so they follow the item
// if the list reorders.
@Composable
private fun TwWorkRow(item: TwWorkItem, selected: MutableState<Set<Int>>, expandedIds: MutableState<Set<Int>>) {
    val isSelected = selected.value.contains(item.id)
    val isExpanded = expandedIds.value.contains(item.id)
    // The lambda is remembered per item but reads selected.value when called. Ticking id 7 with
    // {4} selected stores {4, 7}; unticking it stores {4}.
    val onSel = remember(item) { { it: Boolean ->
        selected.value = (if (it) selected.value + item.id else selected.value - item.id)
    } }
    // Membership is checked again at tap time, not taken from isExpanded, so the toggle works on
    // the current set.
    val onTog = remember(item) { {
        val expanded = expandedIds.value.contains(item.id)
        expandedIds.value = (if (expanded) expandedIds.value - item.id else expandedIds.value + item.id)
    } }
    WorkItemCard(item, expanded = isExpanded, checked = isSelected, onCheckedChange = onSel, onToggleExpand = onTog)
}

/**
 * Content of the result dialog: a title, a bold head line, and bullet lines that may be empty.
 */
private data class TwResultDlg(val title: String, val head: String, val lines: List<String>)
