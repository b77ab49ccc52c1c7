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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavia.qa.data.Milestone
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.ui.Loading
import com.torvavia.qa.ui.theme.QaColors
import kotlinx.coroutines.launch

@Composable
fun MilestonesScreen(me: WhoAmI, onBack: () -> Unit) {
    var milestones by remember { mutableStateOf<List<Milestone>?>(null) }
    var showDialog by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // Reload replaces the list without setting it back to null, so a refresh keeps the current
    // rows on screen instead of the spinner.
    fun reload() {
        scope.launch {
            // Null means "not loaded yet". A failed call or a missing body becomes an empty list,
            // so the spinner always stops, and a network failure looks the same as "No milestones
            // yet."
            milestones = runCatching { Net.api.milestones().body()?.milestones }.getOrNull() ?: emptyList()
        }
    }
    // The Unit key loads once each time the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) { reload() }

    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = onBack) { BackLabel() }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton(
                    onClick = {
                        busy = true; error = ""
                        scope.launch {
                            try {
                                val resp = Net.api.milestonesExport()
                                val body = resp.body()
                                // Sharing runs only for a successful response with a body. A
                                // failure while sharing is shown as the error text, not thrown.
                                if (resp.isSuccessful && body != null) runCatching { shareCsvUri(ctx, "milestones", body.string()) }.onFailure { error = it.message ?: "share failed" }
                                else error = "export failed (${resp.code()})"
                            } catch (e: Exception) { error = e.message ?: "export failed" }
                            // This is reached after success, an error response or a caught
                            // exception, so the export button is always enabled again.
                            busy = false
                        }
                    },
                    enabled = !busy,
                ) { Text(if (busy) "…" else "↗ Export") }
                if (me.isAdmin) Button(onClick = { showDialog = true }) { NewLabel() }
            }
        }
        Text("Milestones / Releases", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        if (error.isNotEmpty()) Text(error, color = QaColors.bad, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        // Copied to a local so the null check below smart-casts. The delegated state property
        // cannot be smart-cast.
        val list = milestones
        // Nothing else (not even the dialog) is shown until the first load finishes
        if (list == null) { Loading(); return }
        if (list.isEmpty()) Text("No milestones yet.", color = QaColors.muted)

        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(list) { m ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(m.name, fontWeight = FontWeight.Bold)
                            Text(m.status, color = QaColors.muted, fontSize = 11.sp)
                        }
                        // Only the present parts are joined. A version of "1.2" with no target
                        // date shows "1.2" with no separator.
                        if (m.version != null || m.targetDate != null) Text(
                            listOfNotNull(m.version, m.targetDate).joinToString(" · "),
                            color = QaColors.muted, fontSize = 11.sp,
                        )
                        if (m.notes != null) Text(m.notes, fontSize = 12.sp)
                        if (me.isAdmin) {
                            Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Any status other than exactly "released" offers this button.
                                if (m.status != "released") OutlinedButton(
                                    onClick = { scope.launch { runCatching { Net.api.milestonePatch(m.id, mapOf("status" to "released")) }; reload() } }
                                ) { Text("Mark released") }
                                // Patch and delete errors are swallowed. Reload runs either way,
                                // so the list shows whatever the server now holds.
                                OutlinedButton(
                                    onClick = { scope.launch { runCatching { Net.api.milestoneDelete(m.id) }; reload() } },
                                    colors = androidx.compose.material3.ButtonDefaults.outlinedButtonColors(contentColor = QaColors.bad),
                                    border = androidx.compose.foundation.BorderStroke(1.dp, QaColors.bad),
                                ) { DeleteLabel() }
                            }
                        }
                    }
                }
            }
            item { EmptyFooter() }
        }

        if (showDialog) {
            // This state is remembered inside the showDialog branch, so it is dropped when the
            // dialog closes. Every new dialog starts with empty fields.
            var name by remember { mutableStateOf("") }
            var version by remember { mutableStateOf("") }
            var date by remember { mutableStateOf("") }
            var notes by remember { mutableStateOf("") }
            AlertDialog(
                onDismissRequest = { showDialog = false },
                confirmButton = {
                    Button(onClick = {
                        if (name.isBlank()) return@Button
                        scope.launch {
                            Net.api.milestoneCreate(mapOf(
                                "name" to name,
                                "version" to version.ifBlank { null },
                                "target_date" to date.ifBlank { null },
                                "notes" to notes.ifBlank { null },
                            ))
                            // The dialog closes only after the create call returns. If the call
                            // throws, these lines are skipped and the dialog stays open with its
                            // input.
                            showDialog = false
                            reload()
                        }
                    }) { CreateLabel() }
                },
                dismissButton = { TextButton(onClick = { showDialog = false }) { CancelLabel() } },
                title = { Text("New milestone") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") }, singleLine = true)
                        OutlinedTextField(value = version, onValueChange = { version = it }, label = { Text("Version") }, singleLine = true)
                        OutlinedTextField(value = date, onValueChange = { date = it }, label = { Text("Target date") }, singleLine = true)
                        OutlinedTextField(value = notes, onValueChange = { notes = it }, label = { Text("Notes") })
                    }
                },
            )
        }
    }
}
