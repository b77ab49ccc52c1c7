package com.torvavia.qa.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavia.qa.data.TwTesterSummary
import com.torvavia.qa.data.TwWorkItem
import com.torvavia.qa.data.fmtMin
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.prioKind
import com.torvavia.qa.ui.stepVerdict
import com.torvavia.qa.ui.tcVerdict
import com.torvavia.qa.ui.theme.QaColors

@Composable private fun WorkItemCard(
    item: TwWorkItem, expanded: Boolean, checked: Boolean,
    onCheckedChange: (Boolean) -> Unit, onToggleExpand: () -> Unit,
) {
    // The whole card toggles expansion on click; the checkbox inside handles its own taps, so
    // ticking it selects the item without expanding it.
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
                    // A blank or whitespace-only status is passed as null, so it reaches tcVerdict
                    // the same way as no status at all.
                    val (vLabel, vKind) = tcVerdict(item.status.ifBlank { null })
                    Pill(vLabel, vKind)
                }
                if (item.name.isNotEmpty()) Text(item.name, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 2.dp))
                // Blank or non-positive parts are dropped before joining. For example, tester
                // "qa1", empty app, duration 0 and run 12 give "qa1 · run #12". If every part is
                // dropped, an empty line is still laid out.
                Text(
                    listOfNotNull(
                        item.tester.takeIf { it.isNotBlank() },
                        item.app.takeIf { it.isNotEmpty() }?.let { appName(it) },
                        item.durationMin.takeIf { it > 0 }?.let { fmtMin(it) },
                        item.runId.takeIf { it > 0 }?.let { "run #$it" },
                    ).joinToString(" · "),
                    color = QaColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp),
                )
                // The note is capped at two lines so a long note does not stretch the card; the
                // full text is not shown anywhere else on the card.
                if (item.signoffNote.isNotBlank()) {
                    Text("✎ ${item.signoffNote}", fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
                }
            }
            Text(if (expanded) "▾" else "▸", color = QaColors.muted, fontSize = 14.sp, modifier = Modifier.padding(start = 6.dp))
        }

        if (expanded) {
            Spacer(Modifier.height(6.dp))
            // An empty step list shows this placeholder, but sign-off and approval details below
            // still render.
            if (item.steps.isEmpty()) {
                Text("No per-step verdicts recorded.", color = QaColors.muted, fontSize = 12.sp)
            }
            item.steps.forEachIndexed { i, s ->
                Row(Modifier.fillMaxWidth().padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Steps are numbered from 1, and a blank title falls back to "step" so the row
                    // is never just a number.
                    Text("${i + 1}. ${s.title.ifBlank { "step" }}",
                        modifier = Modifier.weight(1f), fontSize = 13.sp)
                    // The step note goes to stepVerdict along with the status, so the pill can
                    // depend on it and not only on the status.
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
            // Either field alone is enough to show this line; the timestamp part is appended only
            // when present.
            if (item.signoffBy.isNotBlank() || item.signoffAt.isNotBlank()) {
                Text("🧪 signed off by ${item.signoffBy}" +
                    (if (item.signoffAt.isNotBlank()) " · ${item.signoffAt}" else ""),
                    color = QaColors.muted, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
            }
            // The approval note appears only inside this line, so a note with neither approver nor
            // time is never displayed.
            if (item.approvedBy.isNotBlank() || item.approvedAt.isNotBlank()) {
                Text("🛡 approved by ${item.approvedBy}" +
                    (if (item.approvedAt.isNotBlank()) " · ${item.approvedAt}" else "") +
                    (if (item.approvalNote.isNotBlank()) " — ${item.approvalNote}" else ""),
                    color = QaColors.ok, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
            }
        }
    }
}

/**
 * Each setter assigns a new value rather than changing the current one, so readers of the state
 * recompose; lists and sets are always replaced whole.
 */
private fun setTesterSummaries(state: MutableState<List<TwTesterSummary>>, list: List<TwTesterSummary>) { state.value = list }
private fun setWorkItems(state: MutableState<List<TwWorkItem>>, list: List<TwWorkItem>) { state.value = list }
private fun setSearchQuery(state: MutableState<String>, s: String) { state.value = s }
private fun setTesterFilter(state: MutableState<String>, s: String) { state.value = s }
private fun setSelectedItems(state: MutableState<Set<Int>>, set: Set<Int>) { state.value = set }
private fun setExpandedItems(state: MutableState<Set<Int>>, set: Set<Int>) { state.value = set }
private fun setAppFilter(state: MutableState<String>, s: String) { state.value = s }
private fun setVerdictFilter(state: MutableState<String>, s: String) { state.value = s }
private fun setResultDialog(state: MutableState<TwResultDlg>, dlg: TwResultDlg) { state.value = dlg }
