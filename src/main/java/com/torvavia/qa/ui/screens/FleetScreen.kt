/*
 * Shows a fleet health screen that requests a health sweep over the network and renders a summary
 * plus one card per app. Remembered state holds the latest response and an in-flight flag.
 * runSweep sets the flag, launches a coroutine in the composition's scope, stores the response
 * body (or null on any failure), then clears the flag. A sweep runs once on entry and again from
 * the re-sweep button, and the previous result stays visible until the new one is stored.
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
import androidx.compose.material3.OutlinedButton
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

import com.torvavia.qa.data.Net
import com.torvavia.qa.data.SweepResp
import com.torvavia.qa.ui.Loading
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.StatTile
import com.torvavia.qa.ui.theme.QaColors

import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject

@Composable
fun FleetScreen(onBack: () -> Unit) {
    val sweep = remember { mutableStateOf<SweepResp?>(null) }
    val running = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    fun runSweep() {
        running.value = true
        scope.launch {
            // Any exception from the call becomes null, which replaces the earlier result. The
            // loading indicator then shows until a later sweep succeeds.
            sweep.value = runCatching { Net.api.healthSweep(buildJsonObject {}).body() }.getOrNull()
            running.value = false
        }
    }
    // A Unit key runs this once when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { runSweep() }

    Column(Modifier.fillMaxWidth().padding(12.dp), Arrangement.Top, Alignment.Start) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("‹  Back") }
            // The flag check keeps a second sweep from starting while one is in flight.
            OutlinedButton(onClick = { if (!running.value) runSweep() }) { Text(if (running.value) "Sweeping…" else "↻ Re-sweep") }
        }
        Text("Fleet health", fontWeight = FontWeight.Bold, fontSize = 20.sp)
        Text("Status · latency · version, straight from production", color = QaColors.muted, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))

        val r = sweep.value
        // Returning here skips the summary and list, so only the header and loading indicator
        // render.
        if (r == null) { Loading(); return }

        // Summary
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), Alignment.Top) {
            StatTile("${r.healthy}/${r.total}", "healthy", QaColors.ok, Modifier.weight(1f))
            // Only "down" and "error" are counted, so statuses up, down, gated and error give 2.
            StatTile(r.results.count { it.status == "down" || it.status == "error" }.toString(), "down / error", QaColors.bad, Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))

        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(r.results) { app ->
                QaCard {
                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                        Text(app.name, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        val st = app.status
                        // "gated?" and "gated" both map to the gated style, and any unlisted
                        // status falls back to skip.
                        Pill(st, when (st) { "up"->"pass"; "down","error"->"fail"; "gated?","gated"->"gated"; else->"skip" })
                    }
                    // Parts keep this fixed order and skip null or empty fields, so latency 120,
                    // HTTP 200 and an empty version give "120ms · HTTP 200".
                    val detail = buildList {
                        app.latency_ms?.let { add("${it}ms") }
                        app.http?.let { add("HTTP $it") }
                        if (app.version.isNotEmpty()) add("v${app.version}")
                        app.tls_days_left?.let { add("TLS ${it}d") }
                        if (app.error.isNotEmpty()) add(app.error)
                    }
                    if (detail.isNotEmpty()) Text(detail.joinToString(" · "), color = QaColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
                }
            }
            // An extra item adds bottom space after the last card.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}
