/*
 * Shows the list of test configurations fetched from the network, with an inline form that admins
 * can open to add one. ConfigsScreen owns the list and message states, loads once on entry through
 * reload, and passes those states to each row's content and to the form's callbacks. ConfigForm
 * keeps its own field states and hands them to saveConfig in a coroutine. When a save succeeds,
 * the screen closes the form, shows a message and reloads the list.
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
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import com.torvavia.qa.data.ConfigsResp
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.ui.Loading
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.theme.QaColors

import kotlinx.coroutines.launch

// Configurations list; admins can add new entries.
@Composable
fun ConfigsScreen(me: WhoAmI, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object, not only a delegate, so reload and each row can write it
    // directly; null renders the Loading indicator.
    val dataState = remember { mutableStateOf<ConfigsResp?>(null) }
    val data by dataState
    val msgState = remember { mutableStateOf("") }
    var msg by msgState
    var adding by remember { mutableStateOf(false) }

    fun load() = reload(scope, dataState)
    // Keyed on Unit, so the load runs once when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        TextButton(onClick = onBack) { Text("← Back") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Test configurations", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("Browser / OS / device matrix used to scope runs", color = QaColors.muted, fontSize = 12.sp)
            }
            if (me.isAdmin) {
                Button(onClick = { adding = !adding }) { Text(if (adding) "Close" else "+ New") }
            }
        }
        msg.takeIf { it.isNotEmpty() }?.let { Text(it, color = QaColors.accent, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp)) }

        // Checks isAdmin again so the form never renders for a non-admin, even if adding is true.
        if (adding && me.isAdmin) {
            Spacer(Modifier.height(8.dp))
            // Positional callbacks are onCancel, onAdded and onError; a successful add closes the
            // form, sets the message and fetches the list again.
            ConfigForm({ adding = false }, { adding = false; msg = "Configuration added ✓"; load() }, { msg = it })
        }

        Spacer(Modifier.height(8.dp))
        // Copied into a local val so the null check smart-casts; the delegated property cannot be
        // smart-cast.
        val rows = data
        // Column is inline, so these returns leave ConfigsScreen and skip the list below.
        if (rows == null) { Loading(); return }
        if (rows.configs.isEmpty()) { Text("No configurations yet.", color = QaColors.muted); return }

        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are index-based; each row receives the whole list and the shared message and
            // data states so it can report results and change the list.
            items(rows.configs.size) { i ->
                ConfigsItemContent(rows.configs, me, scope, msgState, dataState)(this, i)
            }
            // Trailing space after the last row.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

@Composable
private fun ConfigForm(onCancel: () -> Unit, onAdded: () -> Unit, onError: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val browserState = remember { mutableStateOf("") }
    var browser by browserState
    val osState = remember { mutableStateOf("") }
    var os by osState
    val deviceState = remember { mutableStateOf("") }
    var device by deviceState
    val viewportState = remember { mutableStateOf("") }
    var viewport by viewportState
    val notesState = remember { mutableStateOf("") }
    var notes by notesState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState

    QaCard {
        Text("New configuration", fontWeight = FontWeight.Bold)
        Field("Name (e.g. Chrome / Windows)", name) { name = it }
        Field("Browser", browser) { browser = it }
        Field("OS", os) { os = it }
        Field("Device", device) { device = it }
        Field("Viewport (e.g. 1920×1080)", viewport) { viewport = it }
        Field("Notes", notes) { notes = it }
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A blank name is rejected before busy is set, so both buttons stay enabled; while
            // busy is true, Save and Cancel are both disabled.
            Button(enabled = !busy, onClick = {
                if (name.isBlank()) { onError("Name is required."); return@Button }
                busy = true
                scope.launch {
                    // saveConfig clears busy after either outcome, re-enabling Save and Cancel.
                    saveConfig(onAdded, onError, nameState, browserState, osState, deviceState, viewportState, notesState, busyState)
                }
            }) { Text("Save") }
            OutlinedButton(enabled = !busy, onClick = onCancel) { Text("Cancel") }
        }
    }
}

@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) {
    // singleLine keeps Enter from inserting newlines into a field.
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth().padding(top = 6.dp),
        label = { Text(label) }, singleLine = true)
}

/** Loads the configurations; any failure or null body leaves null. */
fun reload(scope: CoroutineScope, data: MutableState<ConfigsResp?>) {
    // Launched on the caller's scope, so the request is cancelled if that composition leaves;
    // writing data.value recomposes every reader of the state.
    scope.launch { data.value = runCatching { Net.api.configs().body() }.getOrNull() }
}
