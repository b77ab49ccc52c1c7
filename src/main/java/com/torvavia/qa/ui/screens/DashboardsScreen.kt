/*
 * Shows a list of saved dashboards and, after one is chosen, that dashboard's widgets drawn from
 * shared coverage and report data. DashboardsScreen keeps the fetched list and the selected
 * dashboard in remembered state. While a dashboard is selected it hands the whole screen to
 * DashboardView, and that view's back action clears the selection. DashboardView fetches coverage
 * and three reports once per dashboard id, then maps each widget's type to a chart, a coverage
 * tile row or a plain title card. Every network or decoding failure is swallowed and replaced by
 * null or an empty ReportResp, so no request error reaches the UI as an exception.
 */
package com.torvavia.qa.ui.screens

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

import com.torvavia.qa.data.Coverage
import com.torvavia.qa.data.DashWidget
import com.torvavia.qa.data.Dashboard
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.ReportResp
import com.torvavia.qa.ui.BurndownChart
import com.torvavia.qa.ui.ChartCard
import com.torvavia.qa.ui.DefectTrendChart
import com.torvavia.qa.ui.Loading
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.StatTile
import com.torvavia.qa.ui.ThroughputChart
import com.torvavia.qa.ui.theme.QaColors

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

import java.util.Locale

// Accepts either a bare dashboard object or one wrapped in a "dashboard" field.
private fun parseDashboard(obj: JsonObject?): Dashboard? {
    // A null body yields null, so the caller falls back to its own list copy.
    if (obj == null) return null
    return runCatching {
        // If "dashboard" is missing or is not an object, the outer object itself is decoded.
        val inner = obj["dashboard"] as? JsonObject ?: obj
        // Any decoding failure is caught by runCatching and becomes null.
        Net.json.decodeFromJsonElement(Dashboard.serializer(), inner)
    }.getOrNull()
}

@Composable
fun DashboardsScreen(onBack: () -> Unit) {
    // Null means still loading; an empty list means loading finished with nothing to show.
    var list by remember { mutableStateOf<List<Dashboard>?>(null) }
    // A non-null value here replaces the list with DashboardView.
    var dash by remember { mutableStateOf<Dashboard?>(null) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // This effect comes before the early return, so it stays in composition while a dashboard is
    // open, and the list is not fetched again on the way back.
    LaunchedEffect(Unit) {
        val res = runCatching { Net.api.dashboards().body()?.list }.getOrNull()
        // A failed request or missing body becomes an empty list, so loading always ends; the
        // error line tells it apart from having no saved dashboards.
        list = res ?: emptyList()
        if (res == null) error = "Could not load the dashboards."
    }

    // Copied into a local val so the smart cast to non-null holds for the call below.
    val sel = dash
    if (sel != null) {
        DashboardView(sel) { dash = null }
        return
    }

    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        TextButton(onClick = onBack) { Text("← Back") }
        Text("Dashboards", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("Saved views of coverage & reporting", fontSize = 12.sp, color = QaColors.muted)
        if (error.isNotEmpty()) Text(error, color = QaColors.bad, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))

        val current = list
        if (current == null) {
            Loading()
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (current.isEmpty()) {
                    item {
                        // With no dashboards, a single card opens a locally built dashboard with
                        // id 0, which takes the no-request path when selected.
                        QaCard(Modifier.clickable { dash = Dashboard(0, "Overview") },
                            DashboardsScreenLabels.defaultOverviewText)
                    }
                }
                items(current) { d ->
                    // Ids of zero or below are selected as they are, without any request; otherwise
                    // the dashboard is fetched, falling back to the list copy when the request fails
                    // or returns nothing.
                    QaCard(Modifier.clickable {
                        // The fetch runs in the screen's coroutine scope, because the click
                        // handler itself cannot suspend.
                        scope.launch {
                            if (d.id <= 0) {
                                dash = d
                            } else {
                                val f = runCatching { Net.api.dashboard(d.id).body() }.getOrNull()
                                // Both a failed request and a body that will not decode end here
                                // on d.
                                dash = parseDashboard(f) ?: d
                            }
                        }
                    }) {
                        Row(
                            Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(d.label, fontWeight = FontWeight.SemiBold)
                                // A blank description draws nothing.
                                if (d.description.isNotBlank()) Text(d.description, color = QaColors.muted, fontSize = 12.sp)
                                // This counts the list copy's widgets, which can differ from the
                                // fetched dashboard's widgets.
                                Text(
                                    "${d.widgets.size} widget(s)",
                                    fontSize = 12.sp, color = QaColors.muted
                                )
                            }
                        }
                    }
                }
                // Trailing space so the last card is not flush with the bottom edge.
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }
}

@Composable
private fun DashboardView(d: Dashboard, onBack: () -> Unit) {
    // Coverage stays null on failure, and CoverageWidget then draws nothing. The reports default
    // to an empty ReportResp.
    var coverage by remember { mutableStateOf<Coverage?>(null) }
    var burndown by remember { mutableStateOf(ReportResp()) }
    var defectTrend by remember { mutableStateOf(ReportResp()) }
    var throughput by remember { mutableStateOf(ReportResp()) }
    var ready by remember { mutableStateOf(false) }

    // Keyed on the id, so opening a different dashboard reloads all data. The four requests run
    // one after another, and the loading view shows until the last one settles.
    LaunchedEffect(d.id) {
        coverage = runCatching { Net.api.coverage().body() }.getOrNull()
        burndown = runCatching { Net.api.reportBurndown().body() }.getOrNull() ?: ReportResp()
        defectTrend = runCatching { Net.api.reportDefectTrend().body() }.getOrNull() ?: ReportResp()
        throughput = runCatching { Net.api.reportThroughput().body() }.getOrNull() ?: ReportResp()
        // Set only after every request has finished or failed, so the charts never draw
        // half-loaded data.
        ready = true
    }

    // A dashboard with no widgets shows these four defaults. Their types match the first four
    // branches below.
    val widgets = d.widgets.ifEmpty {
        listOf(
            DashWidget(type = "coverage", title = "Coverage"),
            DashWidget(type = "burndown", title = "Burndown"),
            DashWidget(type = "defect-trend", title = "Defect trend"),
            DashWidget(type = "throughput", title = "Throughput")
        )
    }

    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        TextButton(onClick = onBack) { Text("← Dashboards") }
        Text(d.label, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // Back stays usable while loading, because only the content area is swapped.
        if (!ready) Loading() else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Unknown widget types show only their title.
                items(widgets) { w ->
                    // Normalise the type, e.g. PASS_RATE -> pass-rate.
                    when (w.type.lowercase(Locale.ROOT).replace("_", "-")) {
                        "coverage" -> CoverageWidget(coverage)
                        "burndown" -> BurndownChart(burndown)
                        "defect", "defects", "defect-trend" -> DefectTrendChart(defectTrend)
                        "throughput" -> ThroughputChart(throughput)
                        // Pass-rate and stat widgets reuse the coverage widget.
                        "passrate", "stat", "pass-rate" -> CoverageWidget(coverage)
                        else -> QaCard { Text(w.title, fontSize = 14.sp) }
                    }
                }
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }
}

@Composable
private fun CoverageWidget(coverage: Coverage?) {
    // With no coverage data the widget takes no space at all, and no card is drawn.
    val cov = coverage ?: return
    ChartCard("Coverage & pass rate") {
        // Each of the four tiles has weight 1f, so they share the row width equally.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            StatTile("${cov.overall.coverage_pct}%", "coverage", QaColors.accent, Modifier.weight(1f))
            // A missing pass rate shows a dash instead of "null%".
            StatTile(cov.overall.pass_rate_pct?.let { "$it%" } ?: "—", "pass rate", QaColors.ok, Modifier.weight(1f))
            StatTile(cov.overall.approved.toString(), "approved", QaColors.ok, Modifier.weight(1f))
            StatTile(cov.overall.failed.toString(), "failed", QaColors.bad, Modifier.weight(1f))
        }
    }
}
