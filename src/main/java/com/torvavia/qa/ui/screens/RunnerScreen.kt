/*
 * Compose screen that walks a tester through a run's steps one at a time, recording pass, remark,
 * fail or skip with a note and image evidence. On launch it fetches the run and its meta and opens
 * at the first unanswered step. Moving between steps saves a draft of the step being left, then
 * loads the saved result of the new one. Recording posts to the server, or queues the result
 * offline when the device is offline or the call throws. The cursor, note, busy flag and message
 * live in MutableState holders, so top-level helpers like saveDraft can read and write the same
 * state as the screen.
 */
package com.torvavia.qa.ui.screens

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.torvavia.qa.capture.AddEvidenceMenu
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.OfflineRepo
import com.torvavia.qa.data.Run
import com.torvavia.qa.data.RunMeta
import com.torvavia.qa.data.StepReq
import com.torvavia.qa.data.errorText
import com.torvavia.qa.data.evidenceUrl
import com.torvavia.qa.ui.Fx
import com.torvavia.qa.ui.Loading
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.theme.QaColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
fun RunnerScreen(runId: Int, onDone: () -> Unit) {
    var run by remember { mutableStateOf<Run?>(null) }
    var meta by remember { mutableStateOf<RunMeta?>(null) }
    // Each value is kept both as a MutableState object and as a delegated var: the object is
    // passed to top-level helpers, and the var is used inside the composable, so both act on one
    // value.
    val curState = remember { mutableStateOf(0) }
    var cur by curState
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    // Evidence refs in attach order; they are joined with single spaces when sent and split on
    // spaces when loaded back.
    val evidence = remember { mutableStateListOf<String>() }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val msgState = remember { mutableStateOf("") }
    var msg by msgState
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Count of queued offline items, 0 until the flow first emits; it drives the pending-sync
    // banner.
    val pending by OfflineRepo.pendingTotal().collectAsState(initial = 0)

    // Keyed on runId, so a new runId refetches everything. A failed fetch leaves run null, which
    // keeps the Loading view on screen.
    LaunchedEffect(runId) {
        run = runCatching { Net.api.run(runId).body() }.getOrNull()
        meta = runCatching { Net.api.runMeta(runId).body() }.getOrNull()
        run?.let {
            // Picks the first step with no result; if all are answered it picks the last step,
            // e.g. 5 answered steps gives cur = 4. With no steps, cur becomes -1, and the screen
            // later shows "No steps."
            val first = it.steps.indexOfFirst { s -> s.result == null }
            cur = if (first >= 0) first else it.steps.size - 1
            val r = run?.steps?.getOrNull(cur)?.result
            note = r?.note ?: ""
            evidence.clear()
            // Splitting on single spaces and dropping blanks turns "a  b" into [a, b] and an empty
            // or blank string into nothing.
            r?.evidence?.let { e -> evidence.addAll(e.split(" ").filter { x -> x.isNotBlank() }) }
        }
    }

    fun saveDraft() { saveDraft(evidence, scope, curState, noteState, ctx, runId) }

    // Replaces the note and evidence with step i's saved result, or clears both when that step has
    // none; it does not change cur.
    fun loadStepState(r: Run, i: Int) {
        val res = r.steps.getOrNull(i)?.result
        note = res?.note ?: ""
        evidence.clear()
        res?.evidence?.let { evidence.addAll(it.split(" ").filter { s -> s.isNotBlank() }) }
    }

    // GetContent hands back null when the user cancels, so nothing runs then; the old message is
    // cleared before the upload starts.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            msg = ""
            galleryUpload(ctx, uri, evidence, busyState, scope, curState, noteState, runId, msgState)
        }
    }

    // A fail or a remark needs a non-blank note, and the check stops before busy is set. A remark
    // is sent as status "pass" with the remark flag set.
    fun record(r: Run, status: String, remark: Boolean) {
        if (status == "fail" && note.isBlank()) { msg = "A note is required to fail a step."; return }
        if (remark && note.isBlank()) { msg = "Add the remark note."; return }
        busy = true; msg = ""
        // The index is captured before launching, so taps that move cur while the request runs
        // can't redirect the result to another step.
        val idx = cur
        val st = if (remark) "pass" else status
        val n = note.trim(); val ev = evidence.joinToString(" ")
        scope.launch {
            // Offline: queue the result and ask for a sync, then advance unless this was the last
            // step. The displayed run is not refetched here.
            if (!OfflineRepo.online(ctx)) {
                OfflineRepo.queueStep(runId, idx, st, n, ev, remark); OfflineRepo.requestSync(ctx)
                busy = false; msg = "Saved offline — will sync when online."
                if (idx < r.steps.size - 1) { cur = idx + 1; loadStepState(r, cur) }
                return@launch
            }
            // Any exception from the call is handled the same way as being offline: queue, sync
            // and advance.
            val res = try { Net.api.recordStep(runId, idx, StepReq(st, n, ev, remark)) } catch (e: Exception) {
                OfflineRepo.queueStep(runId, idx, st, n, ev, remark); OfflineRepo.requestSync(ctx)
                busy = false; msg = "Network issue — saved offline."
                if (idx < r.steps.size - 1) { cur = idx + 1; loadStepState(r, cur) }
                return@launch
            }
            busy = false
            // On success the run is refetched so results and the answered count come from the
            // server. If the refetch fails, cur stays where it was. A non-success response only
            // shows errorText.
            if (res.isSuccessful) {
                if (st == "pass") Fx.fire("mini")
                runCatching { Net.api.run(runId).body() }.getOrNull()?.let { fresh ->
                    run = fresh
                    if (idx < fresh.steps.size - 1) { cur = idx + 1; loadStepState(fresh, cur) }
                }
            } else msg = errorText(res)
        }
    }

    // While run is null this draws Loading and returns from the composable; everything below can
    // treat r as present.
    val r = run ?: run { Loading(); return }
    val step = r.steps.getOrNull(cur)
    val answered = r.steps.count { it.result != null }

    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(14.dp),
    ) {
        TextButton(onClick = onDone) { Text("← Back") }
        Text(r.suite_name, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("Run #${r.id} · step ${cur + 1} of ${r.steps.size} · $answered answered", color = QaColors.muted, fontSize = 12.sp)
        if (pending > 0) Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("⏳ $pending pending sync", color = QaColors.warn, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { OfflineRepo.requestSync(ctx) }) { Text("Sync now") }
        }

        // Covers cur = -1 from an empty step list and any other out-of-range cursor; the rest of
        // the column is skipped.
        if (step == null) { Text("No steps."); return@Column }

        // Data-driven / shared / gherkin chips from meta
        val m = meta
        // The dataset chips appear only when a name is set or the row is non-negative; each chip
        // is checked separately.
        if (m != null && (m.dataset_name.isNotEmpty() || m.dataset_row >= 0)) {
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (m.dataset_name.isNotEmpty()) Pill("dataset: ${m.dataset_name}", "accent")
                if (m.dataset_row >= 0) Pill("row ${m.dataset_row}", "gated")
            }
        }
        if (m != null && m.gherkin.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            QaCard {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("🥒 Gherkin", fontWeight = FontWeight.Bold); Pill("BDD", "accent")
                }
                Text(m.gherkin.trim(), fontSize = 12.sp, color = QaColors.muted, modifier = Modifier.padding(top = 4.dp))
            }
        }

        Spacer(Modifier.height(10.dp))
        // Step meta is indexed by the same cursor as the run's steps; a missing entry just hides
        // the per-step chips.
        val smeta = m?.steps?.getOrNull(cur)
        QaCard {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Step ${cur + 1}: ${step.title}", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            }
            if (smeta != null) Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(top = 4.dp)) {
                if (smeta.shared_step.isNotEmpty()) Pill("shared: ${smeta.shared_step}", "gated")
                if (smeta.dataset_row >= 0) Pill("row ${smeta.dataset_row}", "accent")
            }
            if (step.action.isNotEmpty()) { Text("Action", fontSize = 11.sp, color = QaColors.muted, modifier = Modifier.padding(top = 6.dp)); Text(step.action, fontSize = 14.sp) }
            if (step.expected.isNotEmpty()) { Text("Expected", fontSize = 11.sp, color = QaColors.muted, modifier = Modifier.padding(top = 6.dp)); Text(step.expected, fontSize = 14.sp) }
        }

        Spacer(Modifier.height(10.dp))
        OutlinedTextField(value = note, onValueChange = { note = it }, modifier = Modifier.fillMaxWidth().height(110.dp),
            label = { Text("Notes / remark") })

        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Evidence and result buttons are disabled while busy, so a second request can't start
            // while one is in flight.
            OutlinedButton(onClick = { picker.launch("image/*") }, enabled = !busy) { Text("🖼 Gallery") }
            // The menu gets (runId, cur) as its offline target. Each uploaded ref is appended and
            // then saved as a draft right away, so it survives leaving the step.
            AddEvidenceMenu(
                enabled = !busy,
                offlineTarget = runId to cur,
                onBusy = { busy = it },
                onUploaded = { ref -> evidence.add(ref); saveDraft() },
                onQueued = { msg = "Evidence queued offline — will sync." },
                onError = { if (it.isNotEmpty()) msg = it },
            )
            if (evidence.isNotEmpty()) Text("${evidence.size} attached", fontSize = 12.sp, color = QaColors.muted, modifier = Modifier.padding(top = 12.dp))
        }
        if (evidence.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
                // Only the first four refs get a thumbnail; the "attached" text beside the buttons
                // shows the full count.
                evidence.take(4).forEach { AsyncImage(model = evidenceUrl(it), contentDescription = null, modifier = Modifier.size(72.dp).clip(RoundedCornerShape(8.dp))) }
            }
        }

        if (msg.isNotEmpty()) { Spacer(Modifier.height(6.dp)); Text(msg, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }

        Spacer(Modifier.height(14.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Pass and Remark both call record with "pass"; only the remark flag differs, and it
            // adds the note requirement.
            Button(onClick = { record(r, "pass", false) }, enabled = !busy, modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = QaColors.ok)) { Text("Pass") }
            Button(onClick = { record(r, "pass", true) }, enabled = !busy, modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = QaColors.warn)) { Text("Remark") }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { record(r, "fail", false) }, enabled = !busy, modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = QaColors.bad)) { Text("Fail") }
            OutlinedButton(onClick = { record(r, "skip", false) }, enabled = !busy, modifier = Modifier.weight(1f)) { Text("Skip") }
        }

        Spacer(Modifier.height(14.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The draft is saved before cur changes. saveDraft reads cur synchronously, so it
            // stores the step being left, not the new one.
            OutlinedButton(onClick = { if (cur > 0) { saveDraft(); cur -= 1; r.let { loadStepState(it, cur) } } }, enabled = cur > 0) { Text("← Prev") }
            OutlinedButton(onClick = { if (cur < r.steps.size - 1) { saveDraft(); cur += 1; r.let { loadStepState(it, cur) } } }, enabled = cur < r.steps.size - 1) { Text("Next →") }
            Spacer(Modifier.weight(1f))
            // busy is set before the coroutine starts, and busyState is handed to finishRunFlow so
            // the flow controls when the buttons come back.
            Button(onClick = {
                busy = true
                scope.launch {
                    // Drafts the current step, then finishes the run (queued when offline).
                    finishRunFlow(ctx, runId, evidence, scope, curState, noteState, busyState, msgState, onDone)
                }
            }, enabled = !busy) { Text("Submit run") }
        }
        Spacer(Modifier.height(30.dp))
    }
}

// persist current step state as a draft (best-effort)
internal fun saveDraft(
    evidence: SnapshotStateList<String>,
    scope: CoroutineScope,
    cur: MutableState<Int>,
    note: MutableState<String>,
    ctx: Context,
    runId: Int,
) {
    // Cursor, trimmed note and joined evidence are read now, before the launch. This matters
    // because callers like Prev/Next change cur right after calling.
    val idx = cur.value; val n = note.value.trim(); val ev = evidence.joinToString(" ")
    scope.launch {
        // Online: the draft is posted as a JSON object with note and evidence. If that call fails,
        // or if the device is offline, the same draft is queued locally and a sync is requested.
        if (OfflineRepo.online(ctx)) {
            runCatching { Net.api.draftStep(runId, idx, buildJsonObject { put("note", n); put("evidence", ev) }) }
                .onFailure { OfflineRepo.queueDraft(runId, idx, n, ev); OfflineRepo.requestSync(ctx) }
        } else { OfflineRepo.queueDraft(runId, idx, n, ev); OfflineRepo.requestSync(ctx) }
    }
}
