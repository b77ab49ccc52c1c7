/*
 * Shows a traceability matrix of requirements and the test cases that cover them, either for all
 * apps or for one chosen app. TraceabilityScreen loads the app catalog once and then calls reload
 * for the matrix. reload sets the rows to null, which shows a spinner, and later passes the
 * fetched list through a callback. That callback keeps the list only if its app is still the one
 * selected. MatrixRowCard draws each row, using CoverageBar for the percent bar and traceKind and
 * traceLabel to colour and name verdict tokens.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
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

import com.torvavia.qa.data.CatApp
import com.torvavia.qa.data.MatrixRow
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.tcVerdict
import androidx.compose.material3.LinearProgressIndicator
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.theme.QaColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps three pieces of state: the catalog apps, the selected app id (empty means all apps), and
 * the matrix rows, where null means a load is in progress.
 */
@Composable
fun TraceabilityScreen(me: WhoAmI, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var apps by remember { mutableStateOf<List<CatApp>>(emptyList()) }
    var app by remember { mutableStateOf("") }
    var rows by remember { mutableStateOf<List<MatrixRow>?>(null) }

    LaunchedEffect(Unit) {
        // If the catalog call fails or returns nothing, apps stays empty and the menu offers only
        // All apps. The first matrix request below does not start until this call has finished.
        apps = runCatching { Net.api.catalog().body() }.getOrNull()?.groups?.flatMap { it.apps }.orEmpty()
        apps.forEach { registerAppName(it.id, it.name) }
        // An empty app id asks for the matrix across all apps; dropped if an app was picked since.
        reload(scope, "") { r -> if (app == "") rows = r }
    }

    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        TextButton(onClick = onBack) { Text("← QA Console Home") }
        Text("Traceability matrix", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("Requirements × covering test cases. Gap rows have 0% coverage.", color = QaColors.muted, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        FilterMenu(
            "App",
            if (app.isEmpty()) "All apps" else appName(app),
            listOf("" to "All apps") + apps.map { it.id to it.name },
            Modifier.fillMaxWidth()
        ) {
            // The new id is stored before reloading so the menu label and the request agree; an
            // answer for an app picked earlier is dropped.
            app = it; reload(scope, it) { r -> if (app == it) rows = r }
        }
        Spacer(Modifier.height(10.dp))

        // Copied to a local because rows is a delegated property, so the null check can only
        // smart-cast a plain local in the branches below.
        val data = rows
        when {
            data == null -> Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            data.isEmpty() -> Text("No requirements in the matrix.", color = QaColors.muted)
            else -> {
                // The gap count appears in the header only when it is above zero.
                val gaps = data.count { it.gap }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            Text("${data.size} requirement(s)", color = QaColors.muted, fontSize = 12.sp)
                            if (gaps > 0) Text("$gaps gap(s)", color = QaColors.bad, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                    items(data.size) { MatrixRowCard(data[it]) }
                    item { Spacer(Modifier.height(12.dp)) }
                }
            }
        }
    }
}

/**
 * Always reports null first, so the loading state shows, and then exactly one list. The caller's
 * callback decides whether to keep either value.
 */
private fun reload(scope: CoroutineScope, app: String, onRows: (List<MatrixRow>?) -> Unit) {
    // null first so the loading state shows
    onRows(null)
    scope.launch {
        // A failed request, or a body without rows, becomes an empty list. So errors show the "No
        // requirements" text rather than an endless spinner.
        val data = runCatching { Net.api.traceabilityMatrix(app).body()?.rows }.getOrNull().orEmpty()
        onRows(data)
    }
}

/**
 * Builds the card for one matrix row, from top to bottom: id and gap pill, coverage percent,
 * title, app and case count, a coverage bar, the nonzero verdict buckets, and a horizontally
 * scrolling strip of case pills.
 */
@Composable
private fun MatrixRowCard(row: MatrixRow) {
    QaCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The rid is zero-padded to four digits, so rid 7 gives REQ-0007, while an id of
                // 12345 keeps all five digits.
                Text("REQ-${"%04d".format(row.rid)}", color = QaColors.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                if (row.gap) Pill("⚠ gap", "fail")
            }
            // A gap row is always coloured bad whatever its percent. Otherwise 35 is bad, 65 is
            // warn, and 80 or more is ok, the same cut-offs CoverageBar uses.
            val covColor = when {
                row.gap || row.coverage_pct < 40 -> QaColors.bad
                row.coverage_pct < 80 -> QaColors.warn
                else -> QaColors.ok
            }
            // Rounds to a whole percent, so 66.7 shows as 67%.
            Text("${"%.0f".format(row.coverage_pct)}%", color = covColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Text(row.title, modifier = Modifier.padding(top = 4.dp), fontWeight = FontWeight.SemiBold)
        Text("${appName(row.app)} · ${row.case_count} case(s)", modifier = Modifier.padding(top = 2.dp), color = QaColors.muted, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        CoverageBar(row.coverage_pct)
        if (row.buckets.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Buckets with a zero count are skipped. The bucket key is used both as the label
                // and as the token that traceKind colours.
                row.buckets.forEach { (k, v) -> if (v > 0) Pill("$k $v", traceKind(k)) }
            }
        }
        if (row.cases.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Each case pill takes its short verdict from traceLabel and its colour from
                // traceKind, both read from the same token.
                row.cases.forEach { c -> Pill("TC-${c.caseId} ${traceLabel(c.verdictToken)}", traceKind(c.verdictToken)) }
            }
        } else if (row.buckets.isEmpty()) {
            // Shown only when there are neither cases nor buckets. If there are no cases and every
            // bucket count is zero, this section shows nothing at all.
            Text("No covering cases.", modifier = Modifier.padding(top = 6.dp), color = QaColors.bad, fontSize = 12.sp)
        }
    }
}

/** A full-width bar for a 0–100 coverage percent, in the matrix's colours (under 40 bad, under 80 warn). */
@Composable
fun CoverageBar(pct: Double) {
    val c = when { pct < 40 -> QaColors.bad; pct < 80 -> QaColors.warn; else -> QaColors.ok }
    // Progress is a fraction clamped to 0..1, so 45.0 gives 0.45, 130 gives 1, and a negative
    // percent gives 0. The gap flag plays no part in this bar's colour.
    LinearProgressIndicator(progress = { (pct / 100).toFloat().coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth(), color = c)
}

/** Pill kind of a verdict token (bucket key or a case's verdict), as tcVerdict tones it. */
fun traceKind(token: String?): String = tcVerdict(token).second

/** Short label of a verdict token. */
fun traceLabel(token: String?): String = when (token) {
    "approved" -> "pass"
    "signed_off" -> "awaiting"
    "rejected" -> "fail"
    "reopened" -> "retest"
    else -> "untested"
}
