/*
 * Shows one QA run's report: it fetches the run by id into remembered state, shows a loading view
 * until the run arrives, then draws the header, verdict pills, an optional test-case signoff card,
 * an admin review card and each step's result with up to four evidence thumbnails. The run,
 * message and busy flags are kept as MutableState holders and handed with the screen's coroutine
 * scope to the export and review task functions. That way those coroutines can write back into
 * what this composable reads. reload refetches into the same run holder, so any change to it
 * recomposes the screen.
 */
package com.torvavia.qa.ui.screens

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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.Run
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.data.evidenceUrl
import com.torvavia.qa.ui.Loading
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.runVerdict
import com.torvavia.qa.ui.stepVerdict
import com.torvavia.qa.ui.theme.QaColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun RunReportScreen(me: WhoAmI, runId: Int, onBack: () -> Unit) {
    // Starts as null, and the Loading view stays up until reload assigns a run. A failed fetch
    // also assigns null, so a failure leaves Loading showing with no message.
    val runState = remember { mutableStateOf<Run?>(null) }
    val run by runState
    // The holder is kept next to the delegated var because tasks running in coroutines need the
    // State object itself, not a snapshot of its value.
    val msgState = remember { mutableStateOf("") }
    var msg by msgState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // This scope is tied to the composition, so coroutines launched in it are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Keyed on runId, so showing a different run triggers a new fetch. The fetch itself is
    // launched in scope rather than in the effect's own coroutine.
    LaunchedEffect(runId) { reload(scope, runId, runState) }

    // Nothing below renders until a run is present.
    val r = run ?: return Loading()
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(14.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = onBack, content = RunReportScreenLabels.runsTextButton)
            // busy is set before the launch and only shareReportTask clears it, which keeps
            // the button disabled so exports cannot overlap. The old message is cleared first so
            // only this export's outcome shows.
            OutlinedButton(
                onClick = { busy = true; msg = ""; scope.launch { shareReportTask(ctx, r, busyState, msgState) } },
                enabled = !busy,
            ) { Text(if (busy) "…" else "↗ Export / Share") }
        }
        // Header
        Text("Report — ${r.suite_name}", fontWeight = FontWeight.Bold, fontSize = 18.sp)
        // Copied to a local so the null checks below can smart-cast it.
        val tc = r.tc
        Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("Run #${r.id}", fontSize = 12.sp, color = QaColors.muted)
            if (tc != null) Text(tc.tc_no, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = QaColors.accent)
            val v = runVerdict(r.status); Pill(v.first, v.second)
            if (r.admin_status.isNotEmpty()) {
                // An empty admin_status shows no pill. "approved" gets the pass style, and any
                // other value, e.g. "dismissed", gets warn.
                Pill(r.admin_status, if (r.admin_status == "approved") "pass" else "warn")
            }
        }
        // The message line is only shown when something has written to msgState, such as a task or
        // a failure handler.
        if (msg.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(msg, fontSize = 13.sp, color = MaterialTheme.colorScheme.primary)
        }
        // Test-case signoff / approval
        if (tc != null) {
            Spacer(Modifier.height(8.dp))
            QaCard {
                Text("🧩 Signed off test case ${tc.tc_no} — ${tc.status}", fontSize = 13.sp, color = QaColors.muted)
                // Approve and reject are offered only to admins, and only while the test case
                // status is exactly "signed_off".
                if (me.isAdmin && tc.status == "signed_off") {
                    Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top) {
                        // On success the run is refetched, so the status pill and these buttons
                        // reflect the server's new state. A thrown call shows its own message.
                        Button(onClick = { scope.launch {
                            runCatching { approveReviewTask(tc, msgState, scope, runId, runState) }.onFailure { msg = "Approve failed" }
                        } }) { Text("✔ Approve ${tc.tc_no}") }
                        OutlinedButton(
                            onClick = { scope.launch {
                                runCatching { rejectReviewTask(tc, msgState, scope, runId, runState) }.onFailure { msg = "Reject failed" }
                            } },
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                            content = RunReportScreenLabels.rejectButton,
                        )
                    }
                }
            }
        }
        // Admin run approval
        if (me.isAdmin && tc == null && r.status != "in_progress" && r.admin_status != "approved") {
            // This card is shown only to admins, for runs without a test case that are not in
            // progress and not yet approved. Once the held run reports approved, the card drops
            // out on recomposition.
            Spacer(Modifier.height(8.dp))
            QaCard {
                Text("🛡 Admin review", fontWeight = FontWeight.SemiBold)
                Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    Button(onClick = { scope.launch {
                        approveRunTask(r, msgState, scope, runId, runState)
                    } }, content = RunReportScreenLabels.approveButton)
                    OutlinedButton(onClick = { scope.launch {
                        reopenRunTask(r, msgState, scope, runId, runState)
                    } }, content = RunReportScreenLabels.reopenOutlinedButton)
                    OutlinedButton(
                        onClick = { scope.launch {
                            dismissRunTask(r, msgState, scope, runId, runState)
                        } },
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                        content = RunReportScreenLabels.dismissButton,
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // Steps are numbered from 1 for display, while i stays zero-based.
        r.steps.forEachIndexed { i, s ->
            QaCard(modifier = Modifier.padding(bottom = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("${i + 1}. ${s.title}", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    // A step with no result passes null status and null note to stepVerdict.
                    val v = stepVerdict(s.result?.status, s.result?.note); Pill(v.first, v.second)
                }
                // orEmpty turns a missing result or note into an empty string, so the blank check
                // hides it.
                val note = s.result?.note.orEmpty()
                if (note.isNotBlank()) Text(note, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                // Evidence arrives as one space-separated string. Splitting "a.png  b.png" gives
                // "a.png", "", "b.png", and the filter drops the empty piece, leaving two paths.
                val evidence = s.result?.evidence.orEmpty().split(" ").filter { it.isNotBlank() }
                if (evidence.isNotEmpty()) {
                    Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Only the first four paths get thumbnails and the rest are not shown.
                        // Each path goes through evidenceUrl and is loaded by Coil's AsyncImage.
                        evidence.take(4).forEach { p ->
                            AsyncImage(
                                model = evidenceUrl(p),
                                contentDescription = null,
                                modifier = Modifier.size(64.dp).clip(RoundedCornerShape(6.dp)),
                            )
                        }
                    }
                }
            }
        }
        // Bottom padding keeps the last step card clear of the screen edge when scrolled to the
        // end.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Launches the fetch in the given scope and returns its Job. Any exception from the call, or a
 * null body, becomes null through getOrNull. So a failed reload after a good one puts the screen
 * back on Loading.
 */
internal fun reload(scope: CoroutineScope, runId: Int, run: MutableState<Run?>) =
    scope.launch { run.value = runCatching { Net.api.run(runId).body() }.getOrNull() }
