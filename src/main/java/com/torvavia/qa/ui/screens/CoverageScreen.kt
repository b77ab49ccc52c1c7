/*
 * Renders a read-only analytics screen that loads coverage totals, a daily trend and three report
 * datasets from Net.api, each in its own produceState coroutine. The trend and charts render from
 * their fallback values and fill in as each request completes, while everything below the title
 * waits on the coverage totals. Failures are swallowed by runCatching: coverage stays null, the
 * trend becomes an empty list and each report becomes an empty ReportResp. The share button sets a
 * sharing flag, then launches shareCoverageReport in the composition's coroutine scope, passing it
 * the flag and a message state.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavia.qa.data.Coverage
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.ReportResp
import com.torvavia.qa.data.TrendPoint
import com.torvavia.qa.ui.BurndownChart
import com.torvavia.qa.ui.DefectTrendChart
import com.torvavia.qa.ui.Loading
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.StatTile
import com.torvavia.qa.ui.ThroughputChart
import com.torvavia.qa.ui.theme.QaColors
import kotlinx.coroutines.launch

/** Read-only coverage & pass-rate analytics, with burndown, defect trend and throughput reports. */
@Composable
fun CoverageScreen(onBack: () -> Unit) {
    // Null is both the loading state and the failure result. A request that throws or returns no
    // body leaves the Loading indicator in place instead of showing an error.
    val cov by produceState<Coverage?>(null) { value = runCatching { Net.api.coverage().body() }.getOrNull() }
    val trend by produceState(emptyList<TrendPoint>()) {
        // Either a missing body or a null points field becomes an empty list. That keeps the trend
        // section hidden rather than crashing.
        value = runCatching { Net.api.coverageTrend().body()?.points }.getOrNull() ?: emptyList()
    }
    // Reports fall back to an empty ReportResp when the request fails or returns no body.
    val burndown by produceState(ReportResp()) { value = runCatching { Net.api.reportBurndown().body() }.getOrNull() ?: ReportResp() }
    val defects by produceState(ReportResp()) { value = runCatching { Net.api.reportDefectTrend().body() }.getOrNull() ?: ReportResp() }
    val throughput by produceState(ReportResp()) { value = runCatching { Net.api.reportThroughput().body() }.getOrNull() ?: ReportResp() }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both states are handed to shareCoverageReport, so whatever it writes to them drives the
    // button label, the button's enabled flag and the error line.
    val sharing = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf("") }
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, content = CoverageScreenLabels.backLabel)
            // Shares the coverage report document through the share chooser; a failure shows its
            // message below.
            TextButton(onClick = { sharing.value = true; scope.launch { shareCoverageReport(ctx, sharing, msg) } },
                enabled = !sharing.value) { Text(if (sharing.value) "Sharing…" else "Share report") }
        }
        // An empty string means no message, so the line takes no space until a share attempt
        // writes text into msg.
        if (msg.value.isNotEmpty()) Text(msg.value, color = QaColors.bad, fontSize = 12.sp)
        Text("Coverage & pass rate", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // The delegated cov is copied to a local val so Kotlin can smart-cast it to non-null
        // inside the else branch.
        val c = cov
        if (c == null) Loading() else {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                StatTile("${c.overall.coverage_pct}%", "coverage", QaColors.accent, modifier = Modifier.weight(1f))
                // A null pass rate, for example when nothing has been executed yet, shows a dash.
                // A value of 87 shows as "87%".
                StatTile(c.overall.pass_rate_pct?.let { "$it%" } ?: "—", "pass rate", QaColors.ok, modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                StatTile("${c.overall.approved}", "approved", QaColors.ok, modifier = Modifier.weight(1f))
                StatTile("${c.overall.awaiting_approval}", "awaiting", QaColors.warn, modifier = Modifier.weight(1f))
                StatTile("${c.overall.failed}", "failed", QaColors.bad, modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.height(12.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Agile reports — burndown, defect trend, throughput.
                item(content = CoverageScreenLabels.reportsHeaderItem)
                item { BurndownChart(burndown) }
                item { DefectTrendChart(defects) }
                item { ThroughputChart(throughput) }
                item(content = CoverageScreenLabels.chartsGapItem)
                // The trend section appears only with at least two points. The heading counts
                // every point, but the card lists only the last ten. With 14 points, the heading
                // says "last 14 day(s)" and ten rows are shown.
                if (trend.size >= 2) {
                    item { Text("Trend (last ${trend.size} day(s))", fontWeight = FontWeight.Bold) }
                    item {
                        QaCard {
                            trend.takeLast(10).forEach { p ->
                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                    Text(p.day, fontSize = 12.sp)
                                    Text("coverage ${p.coverage_pct}% · pass ${p.pass_rate_pct?.let { "$it%" } ?: "—"} · ${p.approved} approved", color = QaColors.muted, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
                item(content = CoverageScreenLabels.leastCoveredHeaderItem)
                // One card is built per by_app entry, in the order the response lists them. No
                // sorting happens on this screen.
                items(c.by_app) { a ->
                    QaCard {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            // A blank display name falls back to appName applied to the app field.
                            // The weight lets the name take the remaining width, so the percentage
                            // stays at the right edge.
                            Text(a.name.ifBlank { appName(a.app) }, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            Text("${a.coverage_pct}%", color = QaColors.accent, fontWeight = FontWeight.Bold)
                        }
                        // The pass-rate suffix is appended only when it is non-null. With 8 of 10
                        // executed and no pass rate, the line ends at "to test" with no trailing
                        // separator.
                        Text("${a.executed}/${a.total} executed · ${a.approved} approved · ${a.failed} failed · ${a.to_test} to test" +
                            (a.pass_rate_pct?.let { " · pass $it%" } ?: ""), color = QaColors.muted, fontSize = 12.sp)
                    }
                }
                item(content = CoverageScreenLabels.bottomGapItem)
            }
        }
    }
}
