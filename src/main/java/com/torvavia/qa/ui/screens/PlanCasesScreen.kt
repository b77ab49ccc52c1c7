/*
 * Shows one test plan with its cases and progress, and lets the user reset, clone or close it,
 * pick a run configuration and start a case. The plan data, error text and selected configuration
 * live in remembered MutableState holders. reloadPlan writes the plan into its holder from a
 * coroutine, and the screen shows Loading until that value is non-null. The Clone, Close and
 * case-run helpers are given the holders themselves rather than the delegated values. The
 * configuration list is fetched separately when the screen starts.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.PlanCases
import com.torvavia.qa.data.TestConfig
import com.torvavia.qa.data.completedOrDerived
import com.torvavia.qa.data.pendingOrDerived
import com.torvavia.qa.ui.IdBadge
import com.torvavia.qa.ui.Loading
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.StatTile
import com.torvavia.qa.ui.theme.QaColors
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject

@Composable
fun PlanCasesScreen(pid: Int, onRun: (Int) -> Unit, onBack: () -> Unit) {
    val dataState = remember { mutableStateOf<PlanCases?>(null) }
    var data by dataState
    // An empty string means there is no error to show, since the error line is drawn only for
    // non-empty text.
    val errState = remember { mutableStateOf<String?>("") }
    var err by errState
    var configs by remember { mutableStateOf<List<TestConfig>>(emptyList()) }
    val cfgIdState = remember { mutableStateOf<Int?>(null) }
    var cfgId by cfgIdState
    val scope = rememberCoroutineScope()
    fun reload() = reloadPlan(scope, pid, dataState)
    // Keyed on pid, so the plan and its configurations are fetched again whenever pid changes.
    // reload() only launches a coroutine and returns at once, so the configuration fetch runs
    // alongside the plan load.
    LaunchedEffect(pid) {
        reload()
        // Plan-specific configurations first, otherwise fall back to all configurations
        val pc = runCatching { Net.api.planConfigs(pid).body()?.configs }.getOrNull()
        // A null or empty plan-specific list falls back to all configurations. Any exception there
        // gives an empty list, which hides the configuration selector.
        configs = if (!pc.isNullOrEmpty()) pc else runCatching { Net.api.configs().body()?.configs.orEmpty() }.getOrDefault(emptyList())
    }
    val d = data
    // Returns early, before any layout is built. A failed load also leaves null, so a failure
    // keeps the screen on Loading.
    if (d == null) { Loading(); return }
    val done = d.plan.status == "done"
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("← Plans") }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The message is set when startPlan throws or its response is not successful.
            // Otherwise it is cleared. The request body is an empty JSON object.
            OutlinedButton(onClick = { scope.launch { err = if (runCatching { Net.api.startPlan(pid, buildJsonObject { }) }.getOrNull()?.isSuccessful != true) "couldn't reset plan" else "" } }) { Text("Reset") }
            OutlinedButton(onClick = { scope.launch { ClonePlanRequest(pid, errState).run() } }) { Text("Clone") }
            }
        }
        Text(d.plan.title, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Text("${d.plan.member_count} case(s) · coverage ${d.plan.progress.coverage_pct}% · est ${d.plan.est_human}", color = QaColors.muted, fontSize = 12.sp)
        // An empty platform list means the plan is not limited to any surface.
        val plat = if (d.plan.platforms.isEmpty()) "All surfaces" else d.plan.platforms.joinToString(" · ") { platformLabel(it) }
        Text("test on $plat", color = QaColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            StatTile(d.plan.progress.total.toString(), "Total", modifier = Modifier.weight(1f))
            StatTile(d.plan.progress.completedOrDerived.toString(), "✅ Completed", QaColors.ok, Modifier.weight(1f))
            StatTile(d.plan.progress.pendingOrDerived.toString(), "⏳ Pending", QaColors.warn, Modifier.weight(1f))
        }
        // "done" takes precedence, so the Close button appears only when the plan reports complete
        // but is not yet done.
        if (done) Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Pill("done", "pass")
            // The close time is added with a leading space only when it is non-empty, e.g. "3 days
            // ago" with 12 cases gives "🏁 closed 3 days ago — all 12 case(s) approved".
            Text("🏁 closed${d.plan.closed_at_human.takeIf { it.isNotEmpty() }?.let { " $it" } ?: ""} — all ${d.plan.progress.total} case(s) approved", color = QaColors.muted, fontSize = 12.sp)
        } else if (d.plan.complete) {
            Button(onClick = { scope.launch { ClosePlanRequest(pid, errState, scope, dataState).run() } }, modifier = Modifier.padding(top = 6.dp)) { Text("✅ Close plan") }
        }
        err?.takeIf { it.isNotEmpty() }?.let { Text(it, color = QaColors.accent, fontSize = 13.sp) }

        if (configs.isNotEmpty()) {
            Text("Run configuration", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // A null cfgId stands for the default. The selected choice is drawn as a filled
                // Button and every other choice as an OutlinedButton.
                if (cfgId == null) { Button(onClick = { cfgId = null }) { Text("Default (none)") } }
                else OutlinedButton(onClick = { cfgId = null }) { Text("Default (none)") }
                for (c in configs) {
                    val sel = c.id == cfgId
                    // A configuration with an empty name is labelled by its id, e.g. id 7 shows
                    // "#7".
                    if (sel) Button(onClick = { cfgId = c.id }) { Text(c.name.ifEmpty { "#${c.id}" }, fontSize = 12.sp) }
                    else OutlinedButton(onClick = { cfgId = c.id }) { Text(c.name.ifEmpty { "#${c.id}" }, fontSize = 12.sp) }
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(d.cases) { m ->
                Card(modifier = Modifier.fillMaxWidth().clickable { runPlanCase(scope, pid, onRun, cfgIdState, m, errState) }) {
                    Row(Modifier.padding(11.dp), verticalAlignment = Alignment.CenterVertically) {
                        IdBadge(m.id, m.cur)
                        Spacer(Modifier.padding(horizontal = 5.dp))
                        Text(m.name, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f))
                        Text(" ▶ Run", color = QaColors.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            // The empty trailing item makes spacedBy add one more 8dp gap after the last card.
            item {}
        }
    }
}

/** Loads the plan with its cases; a failure leaves null. */
fun reloadPlan(scope: kotlinx.coroutines.CoroutineScope, pid: Int, data: androidx.compose.runtime.MutableState<PlanCases?>) {
    // Each call starts an independent coroutine with no cancellation, so when loads overlap, the
    // one that finishes last sets the value. A null body is stored the same way as a thrown
    // exception.
    scope.launch { data.value = runCatching { Net.api.planCases(pid).body() }.getOrNull() }
}
