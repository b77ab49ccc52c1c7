/*
 * Shows an editable form of server-side integration settings and writes it back as one JSON
 * object. On first composition a LaunchedEffect fetches the settings through Net.api.settings(),
 * copies each key into local Compose state, and only then sets loaded, which keeps the form behind
 * a Loading view until the fetch ends. Edits change only local state until the Save button builds
 * a JSON body from every field and posts it with Net.api.saveSettings, showing the outcome in msg
 * at the top. Toggles travel as "1"/"0" strings, and blank minute fields fall back to 15, 30 and
 * 90 both on load and on save.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import com.torvavia.qa.ui.Loading
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.SectionTitle
import com.torvavia.qa.ui.theme.QaColors

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// Missing or non-primitive values read as "" / false.
private fun str(o: JsonObject, k: String) = runCatching { o[k]?.jsonPrimitive?.content ?: "" }.getOrDefault("")
/**
 * Gives true only for the exact text "true"; "1", a missing key or a non-primitive value
 * (jsonPrimitive throws, and runCatching turns that into the default) all give false.
 */
private fun flag(o: JsonObject, k: String) = runCatching { o[k]?.jsonPrimitive?.content == "true" }.getOrDefault(false)

@Composable
fun SettingsScreen(onBack: () -> Unit) {
    // Stays null until the fetch finishes, successful or not, and then becomes non-null for good.
    var loaded by remember { mutableStateOf<JsonObject?>(null) }
    var ftUrl by remember { mutableStateOf("") }; var ftKey by remember { mutableStateOf("") }
    var tracking by remember { mutableStateOf(true) }
    var pat by remember { mutableStateOf("") }; var owner by remember { mutableStateOf("") }
    // Minute values are kept as strings so the text fields can hold any in-between text; the
    // initial values are what the form shows if the fetch fails.
    var scan by remember { mutableStateOf(true) }; var scanMin by remember { mutableStateOf("15") }; var idleAutoMin by remember { mutableStateOf("30") }; var idleAlertMin by remember { mutableStateOf("90") }
    // Display-only: it decides the status pill and hint text and is never included in the saved
    // body.
    var wired by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // The Unit key makes this run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // A thrown exception and a null body both end up as null here, so both paths skip the copy
        // below.
        val r = runCatching { Net.api.settings().body() }.getOrNull()
        r?.let {
            // Toggles count as on only for the string "1"; any other stored value, including
            // "true", shows as off.
            ftUrl = str(it, "finitetime_url"); ftKey = str(it, "finitetime_api_key"); tracking = str(it, "tracking_enabled") == "1"
            pat = str(it, "github_pat"); owner = str(it, "github_owner"); scan = str(it, "repo_scan_enabled") == "1"
            // An empty or missing value becomes "15"; a non-empty value is kept as is, even if it
            // is not a number.
            scanMin = str(it, "repo_scan_minutes").ifEmpty { "15" }
            idleAutoMin = str(it, "idle_autopunch_minutes").ifEmpty { "30" }
            idleAlertMin = str(it, "idle_alert_minutes").ifEmpty { "90" }
            // Unlike the toggles above, this key is compared with "true" rather than "1".
            wired = runCatching { it["finitetime_internal_wired"]?.jsonPrimitive?.content == "true" }.getOrDefault(false)
        }
        // This is set after the copies, so the first form render already shows the fetched values;
        // on failure an empty object still opens the form with the defaults.
        loaded = r ?: buildJsonObject {}
    }
    // Returning early means nothing below is composed while loading.
    if (loaded == null) { Loading(); return }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(14.dp)) {
        TextButton(onClick = onBack) { Text("← Back") }
        Text("Integration settings", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // Empty until the first save attempt, and the last result stays on screen through later
        // edits.
        if (msg.isNotEmpty()) Text(msg, color = QaColors.accent, fontSize = 13.sp)

        SectionTitle("⏱ FiniteTime interlink")
        QaCard {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The second argument picks the pill's style, passing on "pass" or "warn" from the
                // wired flag.
                Pill(if (wired) "internally wired" else "internal key missing", if (wired) "pass" else "warn")
            }
            Text(if (wired) "Punches use the service-to-service key — the org API key below is a legacy fallback only."
                 else "FINITE_QA_INTERNAL_KEY not set on the server — falling back to the org API key below.", fontSize = 12.sp, color = QaColors.muted, modifier = Modifier.padding(top = 4.dp))
            OutlinedTextField(value = ftUrl, onValueChange = { ftUrl = it }, label = { Text("FiniteTime URL") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
            OutlinedTextField(value = ftKey, onValueChange = { ftKey = it }, label = { Text("FiniteTime API key") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Text("Activity → punch tracking"); Switch(checked = tracking, onCheckedChange = { tracking = it })
            }
            Text("Day session: auto clock-in on first activity, day closes at end of day (IST) stamped at last activity. Hours flow to ERP automatically.", fontSize = 11.sp, color = QaColors.muted, modifier = Modifier.padding(top = 4.dp))
        }

        SectionTitle("😴 Idle monitoring")
        QaCard {
            Text("A continuous idle past the auto clock-out threshold punches the tester out; crossing the daily alert threshold raises an admin idle alert. Work hours 9–6 IST.", fontSize = 11.sp, color = QaColors.muted)
            // Non-digits are stripped as typed, so "1a5" becomes "15"; clearing the field still
            // leaves "", which the save replaces with "30".
            OutlinedTextField(value = idleAutoMin, onValueChange = { idleAutoMin = it.filter(Char::isDigit) }, label = { Text("Auto clock-out after idle (min)") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
            OutlinedTextField(value = idleAlertMin, onValueChange = { idleAlertMin = it.filter(Char::isDigit) }, label = { Text("Daily idle alert after (min)") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
        }

        SectionTitle("📦 Code tracking (GitHub)")
        QaCard {
            OutlinedTextField(value = pat, onValueChange = { pat = it }, label = { Text("GitHub PAT") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = owner, onValueChange = { owner = it }, label = { Text("GitHub owner") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Text("Repo scanning"); Switch(checked = scan, onCheckedChange = { scan = it })
            }
            // Same digit filter as the idle fields; an empty interval is saved as "15".
            OutlinedTextField(value = scanMin, onValueChange = { scanMin = it.filter(Char::isDigit) }, label = { Text("Scan interval (min)") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
        }
        Spacer(Modifier.height(14.dp))
        Button(onClick = {
            scope.launch {
                val body = buildJsonObject {
                    put("finitetime_url", ftUrl); put("finitetime_api_key", ftKey); put("tracking_enabled", if (tracking) "1" else "0")
                    put("github_pat", pat); put("github_owner", owner); put("repo_scan_enabled", if (scan) "1" else "0")
                    // The fallbacks match the load defaults, so blank fields save the same values
                    // the form would show after a failed fetch.
                    put("repo_scan_minutes", scanMin.ifEmpty { "15" }); put("idle_autopunch_minutes", idleAutoMin.ifEmpty { "30" }); put("idle_alert_minutes", idleAlertMin.ifEmpty { "90" })
                }
                // A response that reports failure and a thrown exception both show "Save failed";
                // only a successful response shows the check mark.
                runCatching { Net.api.saveSettings(body) }.onSuccess { msg = if (it.isSuccessful) "Saved ✓" else "Save failed" }.onFailure { msg = "Save failed" }
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("Save settings") }
        Spacer(Modifier.height(24.dp))
    }
}
