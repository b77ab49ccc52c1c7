package com.torvavia.qa.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavia.qa.data.TwTesterSummary
import com.torvavia.qa.data.TwWorkItem
import com.torvavia.qa.data.fmtMin
import com.torvavia.qa.ui.Loading
import com.torvavia.qa.ui.theme.QaColors

/**
 * Empty string is the "no filter" value for both the tester and status filters, so a blank value
 * means every tester or every status.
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
    // Rounds to one decimal and drops a trailing ".0": 87.25 gives 87.3%, and 50.0 gives 50%.
    if (it % 1.0 == 0.0) "${it.toInt()}%" else "$it%"
}

/** Tester work review: tester filter strip, status and days filters, bulk approve,
 * verify dialog and a result dialog. */
@Composable
fun TesterWorkScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Null means not loaded yet, and the screen shows Loading until both lists are set.
    val testers = remember { mutableStateOf<List<TwTesterSummary>?>(null) }
    val workItems = remember { mutableStateOf<List<TwWorkItem>?>(null) }
    val tester = remember { mutableStateOf(ALL) }
    val status = remember { mutableStateOf(ALL) }
    val days = remember { mutableStateOf(30) }
    // Review ids picked for bulk approve or verify. The same set is shared with each row.
    val selected = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val expanded = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val note = remember { mutableStateOf("") }
    val bulkMsg = remember { mutableStateOf("") }
    val bulkRunning = remember { mutableStateOf(false) }
    val verifying = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<TwResultDlg?>(null) }

    // Keyed on Unit, so this first load runs once per entry into composition. Later loads come
    // from the filter and chip handlers.
    LaunchedEffect(Unit) { reload(scope, days, testers, tester, status, workItems, selected) }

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
        // This return leaves the whole screen function, not just the Column. While either list is
        // still null, the verify and result dialogs below are not composed either.
        if (tList == null || iList == null) { Loading(); return }

        // Tester strip: clickable chips, one per tester plus "All".
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The "All" chip shows the sum of executed cases over every listed tester.
            val totalDone = tList.sumOf { it.casesExecuted }
            TesterChip("All", "$totalDone cases", "every tester",
                selected = tester.value.isEmpty(),
            ) { tester.value = ALL; reload(scope, days, testers, tester, status, workItems, selected) }
            for (t in tList) {
                // Chips show the email when the tester has no name.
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
            // Falls back to the raw status value when it is not one of the known options.
            FilterMenu("Status", TW_STATUS_OPTIONS.firstOrNull { it.first == status.value }?.second ?: status.value,
                TW_STATUS_OPTIONS, Modifier.weight(1f),
            ) { v -> status.value = v; reload(scope, days, testers, tester, status, workItems, selected) }
            // A value that is not a number falls back to 30 days.
            FilterMenu("Days", "Last ${days.value} days",
                listOf("7" to "Last 7 days", "30" to "Last 30 days", "90" to "Last 90 days"),
                Modifier.weight(1f),
            ) { v ->
                days.value = v.toIntOrNull() ?: 30
                reload(scope, days, testers, tester, status, workItems, selected)
            }
        }
        if (bulkMsg.value.isNotEmpty()) Text(bulkMsg.value, color = QaColors.accent, fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp))

        if (signedOffIds.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Stays checked when the selection holds every signed-off id, even if it holds
                // extra ids. Unchecking clears the whole selection, not just the signed-off ids.
                Checkbox(
                    checked = selected.value.isNotEmpty() && selected.value.containsAll(signedOffIds),
                    onCheckedChange = { on -> selected.value = if (on) signedOffIds.toSet() else emptySet() },
                )
                Text("Select all signed-off (${signedOffIds.size})", fontSize = 13.sp)
            }
        } else {
            Spacer(Modifier.height(6.dp))
        }

        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The count header is shown even when the list is empty, above the "Nothing to
            // review." line.
            item { Text("${iList.size} review(s)", color = QaColors.muted, fontSize = 12.sp) }
            if (iList.isEmpty()) {
                item { Text("Nothing to review.", color = QaColors.muted, fontSize = 13.sp) }
            }
            items(iList) { w -> TwWorkRow(w, selected, expanded) }
            item { Spacer(Modifier.height(8.dp)) }
        }

        // Action bar: optional note, approve selected, verify selected/all.
        Column(Modifier.fillMaxWidth().padding(top = 6.dp)) {
            // The note field is only shown while something is selected. Its text is kept when it
            // is hidden.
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
                    Button(
                        onClick = {
                            doBulkApprove(scope, selected, bulkRunning, bulkMsg, note, result, days,
                                testers, tester, status, workItems)
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !bulkRunning.value,
                    ) { Text("✔ Approve ${selected.value.size} selected") }
                }
                // With nothing selected, this verifies every signed-off review in the current
                // tester and days scope. The dialog label below describes that same scope.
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
        // Mirrors the verify button: a non-empty selection takes priority over the tester and days
        // filters.
        val scopeLbl = if (selected.value.isNotEmpty()) "${selected.value.size} selected review(s)"
        else "every signed-off review" +
            (if (tester.value.isNotEmpty()) " by ${tester.value}" else "") +
            " in the last ${days.value} days"
        // Confirming closes this dialog before verification starts. Progress and results then
        // appear in bulkMsg and the result dialog.
        AlertDialog(
            onDismissRequest = { verifying.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        verifying.value = false
                        doVerify(scope, bulkRunning, bulkMsg, selected, days, tester, result,
                            testers, status, workItems)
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
