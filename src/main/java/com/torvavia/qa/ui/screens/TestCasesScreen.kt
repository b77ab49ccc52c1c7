/*
 * Renders a filterable list of test cases and the dropdown control used for its filters. On first
 * composition the screen fetches the app catalog, records each app's display name in a shared map,
 * then requests the case list. Every filter pick or Apply tap calls reload, which cancels any
 * running request and starts one built from the current search text and filter values. Each result
 * replaces the case list, the type options and the skipped count, which feed both the cards and
 * the filter button labels. The name map lives at file level, so names stored here stay visible to
 * every appName call.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import com.torvavia.qa.data.Feature
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.ui.theme.QaColors

import java.util.Locale

import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

// App id to display name, filled from the catalog and registerAppName; unknown ids fall back to the id.
private val APP_NAMES = mutableMapOf<String, String>()
/**
 * Lookup is a plain map read, so an id seen nowhere yet, say "x", is shown as "x".
 */
fun appName(id: String) = APP_NAMES[id] ?: id

/**
 * Empty ids are ignored, so the empty string never gains an entry through this function.
 */
fun registerAppName(id: String, name: String) {
    if (id.isNotEmpty()) APP_NAMES[id] = name
}

@Composable
fun TestCasesScreen(me: WhoAmI, onOpen: (Int) -> Unit, onAdd: () -> Unit = {}) {
    var apps by remember { mutableStateOf<List<CatApp>>(emptyList()) }
    var types by remember { mutableStateOf<List<String>>(emptyList()) }
    var features by remember { mutableStateOf<List<Feature>>(emptyList()) }
    // Taken from the last response and shown only while the Status filter is "skipped".
    var skippedCount by remember { mutableStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    // An empty string in any of these five filters means no filter, and each value is passed to
    // the request as it is.
    var q by remember { mutableStateOf("") }
    var appId by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    var priority by remember { mutableStateOf("") }
    var testType by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Held in state so that the next reload can cancel the request it replaces.
    var loadJob by remember { mutableStateOf<Job?>(null) }

    // Every call starts a new request. On a failed request or an empty body, the list and skipped
    // count reset to empty and 0, but the type options from the last good response are kept.
    // Each call cancels the one before, so a late answer for older filters never lands.
    fun reload() {
        // Set before launching, so the spinner replaces the list while any request is in flight,
        // refreshes included.
        loading = true
        loadJob?.cancel()
        loadJob = scope.launch {
            // Any exception thrown by the call becomes a null result here.
            val r = runCatching {
                Net.api.features(appId, status, priority, testType, q = q).body()
            }.getOrNull()
            // runCatching also swallows the CancellationException of a cancelled call, so this
            // check rethrows it and stops a superseded job before it writes any state.
            ensureActive()
            features = r?.features ?: emptyList()
            types = r?.types ?: types
            skippedCount = r?.skipped_count ?: 0
            loading = false
        }
    }

    // Keyed on Unit, so this runs once when the screen enters composition; the catalog is loaded
    // first so app names exist before the first list request.
    LaunchedEffect(Unit) {
        // A failed catalog call leaves apps empty, so the App menu offers only "All apps".
        apps = runCatching { Net.api.catalog().body()?.groups?.flatMap { it.apps } }
            .getOrNull() ?: emptyList()
        // Writes the map directly, without the empty-id check in registerAppName.
        apps.forEach { APP_NAMES[it.id] = it.name }
        reload()
    }

    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text("Test Cases", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Only admins see the add action.
            if (me.isAdmin) Button(onClick = onAdd) { Text("＋ Add cases") }
        }
        Spacer(Modifier.height(8.dp))
        // Typing only updates q; the list refreshes on Apply or when a filter is picked.
        OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth(), label = { Text("Search") }, singleLine = true)
        Spacer(Modifier.height(8.dp))

        /* Dropdown filters: App + Status share a row; Priority + Type share a row. */
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Top) {
            // Each pick assigns its filter before calling reload, so the new request reads the new
            // value.
            FilterMenu(
                label = "App",
                current = if (appId.isEmpty()) "All apps" else appName(appId),
                options = listOf("" to "All apps") + apps.map { it.id to it.name },
                modifier = Modifier.weight(1f),
            ) { appId = it; reload() }
            FilterMenu(
                label = "Status",
                current = statusLabel(status, skippedCount),
                options = listOf("" to "All", "untested" to "Untested", "retest" to "Retest",
                    "awaiting" to "Awaiting", "approved" to "Approved", "failed" to "Failed",
                    "skipped" to "🚫 Not relevant"),
                modifier = Modifier.weight(1f),
            ) { status = it; reload() }
        }
        Spacer(Modifier.height(6.dp))
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Top) {
            // Priority choices are fixed to P1 through P4, while Type choices come from the types
            // list of the last good response.
            FilterMenu(
                label = "Priority",
                current = priority.ifEmpty { "Any priority" },
                options = listOf("" to "Any priority") + listOf("P1", "P2", "P3", "P4").map { it to it },
                modifier = Modifier.weight(1f),
            ) { priority = it; reload() }
            FilterMenu(
                label = "Type",
                current = testType.ifEmpty { "Any type" },
                options = listOf("" to "Any type") + types.map { it to it },
                modifier = Modifier.weight(1f),
            ) { testType = it; reload() }
        }
        Spacer(Modifier.height(6.dp))
        Button({ reload() }, Modifier.fillMaxWidth()) { Text("Apply") }
        Spacer(Modifier.height(8.dp))

        // While loading, the spinner replaces the whole list, count row included.
        if (loading) Box(Modifier.fillMaxWidth().padding(30.dp), Alignment.Center) { CircularProgressIndicator() }
        else LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Counts only the cases in the last response.
            item { Text("${features.size} test case(s)", color = QaColors.muted, fontSize = 12.sp) }
            // Each card is looked up in features by position; the key and content-type helpers are
            // given the same list, and the key helper also gets the id selector.
            items(features.size, TestCasesItemsKey({ it.id }, features),
                TestCasesItemsContentType(TestCasesItemsDefaultContentType, features)) { FeatureCard(features[it], onOpen) }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

// Button text for the status filter: "All statuses", the skipped count, or the capitalised status.
private fun statusLabel(status: String, skipped: Int): String = when {
    status == "" -> "All statuses"
    // For "skipped" with 4 reported, this gives "Not relevant (4)".
    status == "skipped" -> "Not relevant ($skipped)"
    // Upper-cases only the first character with the root locale, so "retest" becomes "Retest"
    // whatever the device language.
    status.isNotEmpty() -> status[0].toString().uppercase(Locale.ROOT) + status.substring(1)
    else -> status
}

/** A compact one-line dropdown filter: a bordered button showing the current value;
 *  tapping it opens a menu of [options] (value to label). */
@Composable
fun FilterMenu(
    label: String,
    current: String,
    options: List<Pair<String, String>>,
    modifier: Modifier = Modifier,
    onPick: (String) -> Unit,
) {
    // Local to each menu, so menus open and close independently.
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            Text(current, fontSize = 13.sp, maxLines = 1)
        }
        // Tapping outside closes the menu without calling onPick.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Picking an item closes the menu, then hands its value, not its label, to onPick.
            options.forEach { (value, text) ->
                DropdownMenuItem(text = { Text(text) }, onClick = { open = false; onPick(value) })
            }
        }
    }
}
