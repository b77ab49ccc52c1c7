/*
 * Builds a Compose screen for creating a test plan. It loads the catalog's apps once, then shows
 * priority, app and platform filter chips. Every chip toggle changes one of three shared snapshot
 * lists and calls refreshPreview, which asks the server how many cases match and writes the
 * summary and per-platform counts back into screen state. Create plan checks the name first, then
 * posts a NewPlan built from the same lists and calls onBack only when the server accepts it.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvavia.qa.data.Net
import com.torvavia.qa.data.CatApp
import com.torvavia.qa.data.NewPlan
import com.torvavia.qa.data.errorText
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.theme.QaColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/* ---------------- New plan (filters: priorities + apps + platforms) ---------------- */
@Composable
fun PlanFormScreen(onBack: () -> Unit) {
    // Apps from every catalog group, flattened into one list; it stays empty when the catalog
    // request fails, and then no app chips are drawn.
    var apps by remember { mutableStateOf<List<CatApp>>(emptyList()) }
    var name by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    // Holds app ids rather than display names, and these ids are sent unchanged to both the
    // preview and the create request.
    val pickedApps = remember { mutableStateListOf<String>() }   // empty => all apps
    val pickedPrio = remember { mutableStateListOf<String>() }   // empty => all priorities
    val pickedPlats = remember { mutableStateListOf<String>() }   // empty => all platforms
    var preview by remember { mutableStateOf("") }       // "📋 N case(s) · ⏱ est X"
    var previewBy by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }   // platform -> count
    // True while the create request is in flight, which disables the Create plan button so a
    // second tap cannot start another request.
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // The Unit key runs this once when the screen enters composition: the catalog loads first,
    // then the first preview is requested with all three lists empty.
    LaunchedEffect(Unit) {
        // runCatching with getOrNull turns a thrown network error into null, and the elvis
        // operator turns that or a missing body into an empty list.
        apps = runCatching { Net.api.catalog().body()?.groups?.flatMap { it.apps } }.getOrNull() ?: emptyList()
        refreshPreview(scope, pickedApps, pickedPrio, pickedPlats) { p, b ->
            preview = p; previewBy = b
        }
    }

    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(14.dp)
    ) {
        TextButton(onClick = onBack) { Text("← Back") }
        Text("New test plan", fontWeight = FontWeight.Bold, fontSize = 20.sp)
        Spacer(Modifier.height(8.dp))

        OutlinedTextField(
            value = name, onValueChange = { name = it }, label = { Text("Name (required)") },
            modifier = Modifier.fillMaxWidth(), singleLine = true
        )
        OutlinedTextField(
            value = notes, onValueChange = { notes = it }, label = { Text("Notes (optional)") },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
        )

        Text("Priorities (empty = all)", color = QaColors.muted, fontSize = 12.sp,
            modifier = Modifier.padding(top = 10.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The priority choices are a fixed set of four and do not come from the server.
            listOf("P1", "P2", "P3", "P4").forEach { p ->
                FilterChip(
                    selected = p in pickedPrio, 
                    onClick = {
                        if (p in pickedPrio) pickedPrio.remove(p) else pickedPrio.add(p)
                        refreshPreview(scope, pickedApps, pickedPrio, pickedPlats) { pp, b -> preview = pp; previewBy = b }
                    },
                    label = { Text(p) }
                )
            }
        }

        Text("Apps in scope (empty = all)", color = QaColors.muted, fontSize = 12.sp,
            modifier = Modifier.padding(top = 10.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip is drawn per catalog app; selection is tracked by id, while the label shows
            // the name.
            apps.forEach { a ->
                FilterChip(
                    selected = a.id in pickedApps, 
                    onClick = {
                        if (a.id in pickedApps) pickedApps.remove(a.id) else pickedApps.add(a.id)
                        refreshPreview(scope, pickedApps, pickedPrio, pickedPlats) { p, b -> preview = p; previewBy = b }
                    },
                    label = { Text(a.name, fontSize = 12.sp) }
                )
            }
        }

        Text("Which surface to test (empty = all)", color = QaColors.muted, fontSize = 12.sp,
            modifier = Modifier.padding(top = 10.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The platform chips work the same way as the priority chips, with platformLabel
            // giving the visible text.
            QA_PLATFORMS.forEach { p ->
                FilterChip(
                    selected = p in pickedPlats,
                    onClick = {
                        if (p in pickedPlats) pickedPlats.remove(p) else pickedPlats.add(p)
                        refreshPreview(scope, pickedApps, pickedPrio, pickedPlats) { pp, b -> preview = pp; previewBy = b }
                    },
                    label = { Text(platformLabel(p), fontSize = 12.sp) }
                )
            }
        }

        Spacer(Modifier.height(10.dp))
        // The card appears only after a successful preview, because a failed preview sets the text
        // to empty.
        if (preview.isNotEmpty()) QaCard {
            Text(preview)
            // Per-platform breakdown: known platforms first, then any others.
            val order = QA_PLATFORMS.filter { previewBy.containsKey(it) } +
                previewBy.keys.filter { it !in QA_PLATFORMS }
            // Zero counts are dropped. For example, with previewBy of web=3, ios=0 and x=2, where
            // web and ios are known platforms, the order is web, ios, x, and the text becomes the
            // web label with 3 followed by x with 2.
            val breakdown = order.filter { (previewBy[it] ?: 0) > 0 }
                .joinToString("  ·  ") { "${platformLabel(it)} ${previewBy[it]}" }
            // An empty map or one with only zero counts gives an empty string, and then no
            // breakdown line is shown.
            if (breakdown.isNotEmpty()) {
                Text(breakdown, color = QaColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }
        // This line shows both the local name check and any server or network failure from the
        // create request.
        if (msg.isNotEmpty()) Text(msg, color = MaterialTheme.colorScheme.error, fontSize = 13.sp,
            modifier = Modifier.padding(top = 6.dp))

        Spacer(Modifier.height(14.dp))
        // The blank-name check comes before busy is set, so an invalid name makes no network call
        // and leaves the button enabled.
        Button(
            onClick = {
                if (name.isBlank()) { msg = "Plan name is required."; return@Button }
                busy = true; msg = ""
                scope.launch {
                    // The name and notes are trimmed, and toList copies the selections as they are
                    // at send time; any thrown error becomes null.
                    val r = runCatching { Net.api.createPlan(
                        NewPlan(name.trim(), notes.trim(), apps = pickedApps.toList(),
                            priorities = pickedPrio.toList(), platforms = pickedPlats.toList())
                    ) }.getOrNull()
                    // Busy is cleared before either outcome is handled, so the button is enabled
                    // again after a failure.
                    busy = false
                    if (r == null) { msg = "Could not create the plan."; return@launch }
                    // On success the screen leaves through onBack; otherwise the server's error
                    // text is shown.
                    if (r.isSuccessful) onBack() else msg = r.errorText()
                }
            },
            modifier = Modifier.fillMaxWidth(), enabled = !busy
        ) { Text("Create plan") }
        Spacer(Modifier.height(30.dp))
    }
}

/**
 * Launches a request that returns at once and reports through cb. On any failure it reports an
 * empty string and an empty map, which hides the preview card.
 */
private fun refreshPreview(
    scope: CoroutineScope,
    apps: List<String>, prio: List<String>, plats: List<String>,
    cb: (String, Map<String, Int>) -> Unit
) {
    scope.launch {
        val r = runCatching {
            Net.api.planPreview(
                buildJsonObject {
                    // Each selection is sent as a JSON array of strings, and an empty selection is
                    // sent as an empty array.
                    put("apps", JsonArray(apps.map { JsonPrimitive(it) }))
                    put("priorities", JsonArray(prio.map { JsonPrimitive(it) }))
                    put("platforms", JsonArray(plats.map { JsonPrimitive(it) }))
                }
            ).body()
        }.getOrNull()
        // For example, member_count 12 with est_human "1h 30m" gives "📋 12 case(s) · ⏱ est 1h
        // 30m".
        cb(
            if (r != null) "📋 ${r.member_count} case(s) · ⏱ est ${r.est_human}" else "",
            r?.by_platform ?: emptyMap()
        )
    }
}
