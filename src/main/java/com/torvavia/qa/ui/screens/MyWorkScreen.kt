/*
 * Renders a tester's work queue and starts test runs from it. MyWorkScreen keeps four remembered
 * states: the response, a loaded flag, a busy feature id and an error message. loadMyWork fills
 * the first two on first composition and on every Refresh. The list is split into retest and other
 * cases, and each case is drawn by MyWorkCard. runMyWorkCase uses the busy id as a one-slot guard
 * so that only one run start is in flight at a time, and it writes a message into the shared error
 * state when a start fails.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvavia.qa.data.MyWorkItem
import com.torvavia.qa.data.MyWorkResp
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.ui.Coach
import com.torvavia.qa.ui.Loading
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.SectionTitle
import com.torvavia.qa.ui.StatTile
import com.torvavia.qa.ui.prioKind
import com.torvavia.qa.ui.tcVerdict
import com.torvavia.qa.ui.theme.QaColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject

// The signed-in tester's personal queue: cases bounced back for retest and
// cases assigned to them, each one tap from re-running.
@Composable
fun MyWorkScreen(
    me: WhoAmI,
    onRun: (Int) -> Unit,
    onSelect: (Int) -> Unit = {},   // called with the feature id of a tapped card
    onBack: () -> Unit,
) {
    // Starts as null, and stays null after a failed load, so the screen reads a failure the same
    // as an empty queue.
    val dataState = remember { mutableStateOf<MyWorkResp?>(null) }
    val data by dataState
    val loadedState = remember { mutableStateOf(false) }
    var loaded by loadedState
    // Zero means no run start is pending. Otherwise it holds the feature id whose start is in
    // flight.
    val busyState = remember { mutableIntStateOf(0) }
    val busyId by busyState
    // Starts as an empty string rather than null. The check below uses isNullOrEmpty, so neither
    // value shows a message.
    val errorState = remember { mutableStateOf<String?>("") }
    var error by errorState
    val scope = rememberCoroutineScope()

    // Pull the signed-in tester's personal queue (shared by first load + Refresh).
    suspend fun load() = loadMyWork(dataState, loadedState)

    // Register app names from the catalog, load the queue, then refresh the
    // coach for non-admin testers.
    LaunchedEffect(Unit) {
        // A failed catalog call is dropped, and the queue still loads afterwards.
        runCatching { Net.api.catalog().body() }.getOrNull()?.groups
            ?.flatMap { it.apps }?.forEach { registerAppName(it.id, it.name) }
        load()
        // Any failure from the coach refresh is swallowed, so the screen is not affected by it.
        if (!me.isAdmin) runCatching { Coach.refresh(false) }
    }

    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("← Back") }
            // Clearing loaded shows the Loading view until loadMyWork sets it back. Clearing error
            // hides any old run-start message.
            TextButton(onClick = { loaded = false; error = ""; scope.launch { load() } })
            { Text("Refresh") }
        }
        Text("My Work", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // A missing or blank tester name falls back to the local account email.
        val shown = data?.tester?.takeIf { it.isNotBlank() } ?: me.email
        Text(shown, fontSize = 12.sp, color = QaColors.muted)
        Spacer(Modifier.height(8.dp))

        // Returning here skips the rest of the Column body, so only the header and Loading are
        // drawn.
        if (!loaded) { Loading(); return }
        val items = data?.items ?: emptyList()
        // Split into the two buckets so they get their own labelled sections —
        // Needs retest first, assigned after.
        val retest = items.filter { it.reason == "retest" }
        // Every item whose reason is not exactly "retest" counts as assigned, including a blank
        // reason.
        val assigned = items.filter { it.reason != "retest" }
        val c = data?.counts
        // The tile shows the larger of the server count and the list size. For example,
        // counts.retest = 5 with 3 listed items shows 5 on the tile while the section header shows
        // 3.
        val nRetest = maxOf(c?.retest ?: 0, retest.size)
        val nAssign = maxOf(c?.assigned ?: 0, assigned.size)

        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), Alignment.Top) {
            StatTile(nRetest.toString(), "needs retest", QaColors.warn, Modifier.weight(1f))
            StatTile(nAssign.toString(), "assigned to me", QaColors.accent, Modifier.weight(1f))
        }

        // The run-start failure text appears here, between the tiles and the list.
        if (!error.isNullOrEmpty()) { Spacer(Modifier.height(6.dp)); Text(error.orEmpty(), fontSize = 13.sp, color = MaterialTheme.colorScheme.primary) }
        Spacer(Modifier.height(8.dp))

        // Also shown when loading failed, because data is null and items is then empty.
        if (items.isEmpty()) { Text("Nothing waiting on you 🎉", color = QaColors.muted); return }

        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (retest.isNotEmpty()) {
                item { SectionTitle("🔁 Needs retest (${retest.size})") }
                // Only the card whose feature id matches busyId gets busy = true, which disables
                // its Run button.
                items(retest) { MyWorkCard(it, busyId == it.feature_id, OpenRetestCaseAction(onSelect, it),
                    RunRetestCaseAction(it, scope, busyState, onRun, errorState)) }
            }
            if (assigned.isNotEmpty()) {
                item { SectionTitle("📋 Assigned to me (${assigned.size})") }
                items(assigned) { MyWorkCard(it, busyId == it.feature_id, OpenAssignedCaseAction(onSelect, it),
                    RunAssignedCaseAction(it, scope, busyState, onRun, errorState)) }
            }
            // Adds 72dp of empty space after the last entry.
            item { Spacer(Modifier.height(72.dp)) }
        }
    }
}

// A retest card shows the reopen note (amber) before the run action; an
// assigned card just states that it was assigned.
@Composable
internal fun MyWorkCard(item: MyWorkItem, busy: Boolean, onOpen: () -> Unit, onRun: () -> Unit) {
    val isRetest = item.reason == "retest"
    QaCard(Modifier.clickable(onClick = onOpen)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A blank tc_no is replaced by the feature id zero-padded to four digits. For example,
            // 42 becomes "TC-0042" and 12345 becomes "TC-12345".
            val tc = item.tc_no.ifBlank { "TC-" + "%04d".format(item.feature_id) }
            Text(tc, fontSize = 12.sp, color = QaColors.accent, fontWeight = FontWeight.Bold)
            Pill(item.priority, prioKind(item.priority))
            // tcVerdict turns the status into a label and a kind, which go to the second pill.
            val (vl, vk) = tcVerdict(item.status)
            Pill(vl, vk)
        }
        Text(item.name, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp))
        Text(appName(item.app), fontSize = 12.sp, color = QaColors.muted, modifier = Modifier.padding(top = 2.dp))

        if (isRetest) {
            // The amber box appears only for retest items that have a non-blank note.
            if (item.reopen_note.isNotBlank()) {
                Column(
                    Modifier.fillMaxWidth().padding(top = 8.dp)
                        .background(QaColors.warn.copy(alpha = 0.10f), RoundedCornerShape(8.dp))
                        .border(1.dp, QaColors.warn.copy(alpha = 0.55f), RoundedCornerShape(8.dp)).padding(10.dp)
                ) {
                    Text("↩ Why it came back — read before re-running", fontSize = 12.sp, color = QaColors.warn, fontWeight = FontWeight.Bold)
                    Text(item.reopen_note, fontSize = 12.5.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 4.dp))
                    // The attribution line is omitted when reopened_by is blank.
                    if (item.reopened_by.isNotBlank()) Text("— ${item.reopened_by}", fontSize = 11.sp, color = QaColors.muted, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }

        Row(Modifier.fillMaxWidth().padding(top = 6.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            Text(
                if (isRetest) "↩ bounced back — re-run it" else "👤 assigned to you",
                fontSize = 12.sp,
                color = if (isRetest) QaColors.warn else QaColors.muted,
                modifier = Modifier.weight(1f),
            )
            // Stays disabled while this card's run start is pending.
            Button(onClick = onRun, enabled = !busy) { Text("Run test") }
        }
    }
}

// Pull the signed-in tester's personal queue. Any network or decode failure leaves the response
// null, which reads as an empty queue. loaded is still set, so the spinner never sticks.
suspend fun loadMyWork(resp: MutableState<MyWorkResp?>, loaded: MutableState<Boolean>) {
    // Any exception from the call or the body becomes null, replacing whatever response was held
    // before.
    resp.value = runCatching { Net.api.myWork().body() }.getOrNull()
    // Set after the response, so the list never renders from the previous value with loaded
    // already true.
    loaded.value = true
}

/**
 * Returns the raw busy id: zero means idle, anything else is the pending feature id.
 */
internal fun readBusyId(busyId: MutableIntState): Int = busyId.intValue

// Start a fresh run for a case, unless another start is still pending.
fun runMyWorkCase(scope: CoroutineScope, busyId: MutableIntState, onRun: (Int) -> Unit, msg: MutableState<String?>, fid: Int) {
    // Non-positive ids are ignored. A tap made while any start is pending is dropped, not queued.
    if (fid > 0 && busyId.intValue == 0) {
        // Claiming the slot before launching disables the matching card's button at once.
        busyId.intValue = fid
        scope.launch {
            // Posts an empty JSON object. A network failure or exception gives null here.
            val r = runCatching { Net.api.startRun(fid, buildJsonObject {}) }.getOrNull()
            // The slot is released before the result is checked, so the button comes back whether
            // the start worked or failed.
            busyId.intValue = 0
            val id = r?.body()?.run_id
            // Only a response with a run_id reaches onRun. Every other outcome leaves a message in
            // the error state shared with the screen.
            if (id != null) onRun(id) else msg.value = "Could not start run."
        }
    }
}
