/*
 * Shows the milestone list with a CSV export action and, for admins, a dialog to create a new
 * milestone. On first composition it loads the list through reloadMilestones into a shared
 * MutableState, which stays null until that load completes and, while null, holds the screen on
 * the loading view. Export turns the list currently on screen into CSV with milestonesCsv and
 * passes it to shareCsvUri, which writes a cache file and opens a share chooser. Failures from
 * export and create both land in one error line under the title.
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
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
    // The MutableState object is kept, not only its delegate, so it can be handed to
    // reloadMilestones, MilestoneItem and the create call, which write the list back.
    val msState = remember { mutableStateOf<List<Milestone>?>(null) }
    var milestones by msState
    // Kept as a state object for the same reason: the create call receives it so it can close the
    // dialog itself.
    val showDialogState = remember { mutableStateOf(false) }
    var showDialog by showDialogState
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // Each call launches a new load; if two overlap, whichever finishes last sets the list.
    fun reload() = reloadMilestones(scope, msState)
    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = onBack) { BackLabel() }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The button is disabled while busy, so a second export cannot start until the
                // first has reset the flag.
                OutlinedButton(
                    onClick = {
                        busy = true; error = ""
                        scope.launch {
                            try {
                                // The CSV is built from the list on screen. A failure while sharing
                                // is shown as the error text, not thrown.
                                val body = milestonesCsv(milestones.orEmpty())
                                // milestonesCsv errors fall to the outer catch as "export failed",
                                // while file, FileProvider or chooser errors are reported here as
                                // "share failed".
                                runCatching { shareCsvUri(ctx, "milestones", body) }.onFailure { error = it.message ?: "share failed" }
                            } catch (e: Exception) { error = e.message ?: "export failed" }
                            // This runs after both the success path and the caught-failure path,
                            // which re-enables the button.
                            busy = false
                        }
                    },
                    enabled = !busy,
                ) { Text(if (busy) "…" else "↗ Export") }
                // Only admins get the button that opens the create dialog.
                if (me.isAdmin) Button(onClick = { showDialog = true }) { NewLabel() }
            }
        }
        Text("Milestones / Releases", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        if (error.isNotEmpty()) Text(error, color = QaColors.bad, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        // A local copy lets the null check smart-cast, which the delegated property does not
        // allow.
        val list = milestones
        // Nothing else (not even the dialog) is shown until the first load finishes
        if (list == null) { Loading(); return }
        // The message sits above an empty list, so the footer spacer is still laid out.
        if (list.isEmpty()) Text("No milestones yet.", color = QaColors.muted)

        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(list) { m ->
                MilestoneItem(m, me, scope, msState)
            }
            // Adds bottom space so the last card does not sit flush against the screen edge.
            item { EmptyFooter() }
        }

        if (showDialog) {
            // These states are remembered only while the dialog is shown, so each new opening
            // starts with empty fields.
            val nameState = remember { mutableStateOf("") }
            var name by nameState
            val versionState = remember { mutableStateOf("") }
            var version by versionState
            val dateState = remember { mutableStateOf("") }
            var date by dateState
            val notesState = remember { mutableStateOf("") }
            var notes by notesState
            // A click on Create with a blank name does nothing, and an API error message, when
            // present, replaces the generic text.
            AlertDialog(
                onDismissRequest = { showDialog = false },
                confirmButton = {
                    Button(onClick = {
                        if (name.isBlank()) return@Button
                        scope.launch {
                            // The dialog closes only after the create call succeeds. If the call
                            // throws or is refused, the dialog stays open with its input.
                            runCatching { submitNewMilestone(nameState, versionState, dateState, notesState, showDialogState, scope, msState) }
                                .onFailure { error = (it as? Net.ApiError)?.msg ?: "Could not create the milestone." }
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
                        // Notes is the only multi-line field.
                        OutlinedTextField(value = notes, onValueChange = { notes = it }, label = { Text("Notes") })
                    }
                },
            )
        }
    }
}

/**
 * Each label is a receiver-scoped Text, so it can only be placed inside a Row.
 */
@Composable private fun RowScope.BackLabel() = Text("← Back")
@Composable private fun RowScope.NewLabel() = Text("＋ New")
@Composable private fun RowScope.CreateLabel() = Text("Create")
@Composable private fun RowScope.CancelLabel() = Text("Cancel")
@Composable private fun LazyItemScope.EmptyFooter() = Spacer(Modifier.height(24.dp))

/** Loads the milestones; a failed call or a missing body becomes an empty list. */
fun reloadMilestones(scope: CoroutineScope, list: MutableState<List<Milestone>?>) {
    // Because the value is never set back to null here, the loading view appears only before the
    // first load completes.
    scope.launch { list.value = runCatching { Net.api.milestones().body()?.milestones }.getOrNull() ?: emptyList() }
}

/** The milestones as CSV, one row each, with a header. */
fun milestonesCsv(list: List<Milestone>): String = buildString {
    // Eight columns, and each row below emits its eight values in this same order.
    append("id,name,version,due_date,status,approved,total,coverage_pct\n")
    // Wraps a value in quotes and doubles inner quotes, so Beta "2" becomes "Beta ""2""".
    fun q(v: String) = "\"" + v.replace("\"", "\"\"") + "\""
    // Only name and version pass through q. For example, id 3, name R1, version 1.0 gives
    // 3,"R1","1.0", followed by the date, status and the three progress numbers.
    list.forEach { m ->
        append(listOf(m.id.toString(), q(m.name), q(m.version), m.due_date, m.status, m.progress.approved.toString(), m.progress.total.toString(), m.progress.coverage_pct.toString()).joinToString(",")).append('\n')
    }
}

/** Writes the CSV to the cache and offers it through the FileProvider in a share chooser. */
fun shareCsvUri(ctx: Context, name: String, csv: String) {
    // mkdirs does nothing when the folder already exists.
    val dir = File(ctx.cacheDir, "shots").apply { mkdirs() }
    // The same name always maps to the same file, so each export overwrites the previous one.
    val file = File(dir, "$name.csv")
    file.writeText(csv)
    // The authority must match a FileProvider declared by the app whose paths include this cache
    // folder; otherwise getUriForFile throws, and the caller reports that as the error text.
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/csv"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Grants the receiving app read access to this one URI only.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // NEW_TASK allows the chooser to start even when ctx is not an Activity.
    ctx.startActivity(Intent.createChooser(send, "Export $name").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
