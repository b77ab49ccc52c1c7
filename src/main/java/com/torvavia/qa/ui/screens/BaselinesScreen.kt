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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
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
import com.torvavia.qa.data.Baseline
import com.torvavia.qa.data.CatApp
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.ui.theme.QaColors
import kotlinx.coroutines.launch

// Screen header, app picker, baseline list and the create / branch / diff / merge dialogs.
@Composable
fun BaselinesScreen(me: WhoAmI, onBack: () -> Unit) {
    var apps by remember { mutableStateOf<List<CatApp>>(emptyList()) }
    var appId by remember { mutableStateOf("") }
    // Null means the first load has not finished yet and shows the spinner. An empty list means
    // loaded with no baselines. reload never resets this to null, so after switching apps the
    // previous list stays visible until the new one arrives.
    var baselines by remember { mutableStateOf<List<Baseline>?>(null) }
    var error by remember { mutableStateOf("") }
    var showCreate by remember { mutableStateOf(false) }
    var branchFrom by remember { mutableStateOf<Baseline?>(null) }
    var diffFor by remember { mutableStateOf<Baseline?>(null) }
    var mergeFor by remember { mutableStateOf<Baseline?>(null) }
    val scope = rememberCoroutineScope()

    // Loads the baselines of the selected app in the background.
    fun reload() {
        scope.launch {
            // Any failure, whether an exception or a null body, becomes an empty list. The screen
            // then shows "No baselines" instead of spinning forever.
            baselines = runCatching { Net.api.baselines(appId).body() }.getOrNull() ?: emptyList()
        }
    }

    LaunchedEffect(Unit) {
        // If the catalog fails, apps stays empty and appId stays "", which keeps the admin create
        // button disabled.
        apps = runCatching { Net.api.catalog().body() }.getOrNull()?.groups?.flatMap { it.apps } ?: emptyList()
        // Names are registered first so that appName() can label the picker and dialog titles.
        apps.forEach { a -> registerAppName(a.id, a.name) }
        // This only fills in a default, so an app the user already picked is kept.
        if (appId.isEmpty()) appId = apps.firstOrNull()?.id ?: ""
        // This runs after appId is set, so the first fetch uses the chosen app.
        reload()
    }

    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { backLabel() }
            if (me.isAdmin) Button(onClick = { showCreate = true }, enabled = appId.isNotEmpty()) { createLabel() }
        }
        Text("Baselines", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("Repository mode: a Master suite plus branch baselines you can diff & merge.", color = QaColors.muted, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))

        FilterMenu("App", if (appId.isEmpty()) "Pick app" else appName(appId),
            apps.map { it.id to it.name }, Modifier.fillMaxWidth()) { appId = it; reload() }
        if (error.isNotEmpty()) { Spacer(Modifier.height(6.dp)); Text(error, color = QaColors.bad, fontSize = 12.sp) }

        Spacer(Modifier.height(10.dp))
        val list = baselines
        if (list == null) {
            Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else if (list.isEmpty()) {
            Text("No baselines for this app yet.", color = QaColors.muted)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(list) { b ->
                    baselineRow(list, b, me, { branchFrom = it }, { diffFor = it }, { mergeFor = it })
                }
                item { lazyFooter() }
            }

            // The dialogs sit in the non-empty branch. They only render once a list with at least
            // one baseline is shown.
            if (showCreate) {
                // This state is remembered inside the if block. It is dropped when the dialog
                // closes, so every open starts with empty fields.
                var name by remember { mutableStateOf("") }; var err by remember { mutableStateOf("") }; var note by remember { mutableStateOf(""); }
                AlertDialog(onDismissRequest = { showCreate = false },
                    confirmButton = {
                        Button(onClick = {
                            if (name.isBlank()) { err = "Name required"; return@Button }
                            scope.launch {
                                // On success the dialog closes and the list refreshes. On failure
                                // it stays open and shows the message.
                                try {
                                    Net.api.createBaseline(CreateBaselineReq(appId, name.trim(), note.trim()))
                                    showCreate = false; reload()
                                } catch (e: Exception) { err = e.message ?: e.toString() }
                            }
                        }) { confirmLabel() }
                    },
                    dismissButton = { TextButton(onClick = { showCreate = false }) { dismissLabel() } },
                    title = { Text("New baseline for ${appName(appId)}") },
                    text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(value = name, onValueChange = { name = it }, label = { nameFieldLabel() }, singleLine = true)
                        OutlinedTextField(value = note, onValueChange = { note = it }, label = { Text("Note") })
                        if (err.isNotEmpty()) Text(err, color = QaColors.bad, fontSize = 12.sp)
                    } })
            }

            // The fields reset each time branchFrom goes back to null. The new baseline is
            // branched from base.id under the trimmed name.
            branchFrom?.let { base ->
                var name by remember { mutableStateOf("") }; var err by remember { mutableStateOf("") }
                AlertDialog(onDismissRequest = { branchFrom = null },
                    confirmButton = {
                        Button(onClick = {
                            if (name.isBlank()) { err = "Name required"; return@Button }
                            scope.launch {
                                try {
                                    Net.api.branchBaseline(BranchReq(appId, base.id, name.trim()))
                                    branchFrom = null; reload()
                                } catch (e: Exception) { err = e.message ?: e.toString() }
                            }
                        }) { confirmLabel() }
                    },
                    dismissButton = { TextButton(onClick = { branchFrom = null }) { dismissLabel() } },
                    title = { Text("Branch from ${base.name.ifEmpty { "Master" }}") },
                    text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(value = name, onValueChange = { name = it }, label = { nameFieldLabel() }, singleLine = true)
                        if (err.isNotEmpty()) Text(err, color = QaColors.bad, fontSize = 12.sp)
                    } })
            }

            // The full list is passed so the dialog can compare b against the other baselines.
            diffFor?.let { b -> DiffDialog(b, list) { diffFor = null } }
            // Closing only hides the dialog, while a completed merge also reloads the list.
            mergeFor?.let { b -> MergeDialog(b, list, onClose = { mergeFor = null }, onMerged = { reload() }) }
        }
    }
}
