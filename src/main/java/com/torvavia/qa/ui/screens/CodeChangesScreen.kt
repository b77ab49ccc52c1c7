/*
 * Shows the tracked code changes from the API as cards and lets the user sign off or approve them.
 * `changes` holds three states: `null` while the first fetch runs, an empty list when there is
 * nothing or the fetch failed, and the loaded list otherwise. Each action button runs its API call
 * in the remembered scope and writes the outcome to `msg`. On success it calls `reload`, so the
 * card's status and its buttons come from the server's new data.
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

import com.torvavia.qa.data.Change
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.NoteReq
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.ui.Loading
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.theme.QaColors

import kotlinx.coroutines.launch

@Composable
fun CodeChangesScreen(me: WhoAmI, onBack: () -> Unit) {
    // `reload` never sets this back to `null`, so later refreshes keep the old cards on screen
    // until the new list arrives.
    var changes by remember { mutableStateOf<List<Change>?>(null) }
    // An empty string hides the message line. A message stays until a later action replaces it.
    var msg by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Fetches the change list in the background; any failure shows an empty list
    fun reload() { scope.launch { changes = runCatching { Net.api.codeChanges().body()?.changes }.getOrNull() ?: emptyList() } }
    // The `Unit` key makes the first fetch run once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { reload() }

    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        TextButton(onClick = onBack) { Text("← Back") }
        Text("Code Changes", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("Repo commits → sign off & approve (description only, never code)", color = QaColors.muted, fontSize = 12.sp)
        if (msg.isNotEmpty()) Text(msg, color = QaColors.accent, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        // Copying the delegated state into a local `val` lets the `null` and empty checks below
        // smart-cast it.
        val list = changes
        if (list == null) Loading()
        else if (list.isEmpty()) Text("No tracked changes.", color = QaColors.muted)
        else LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(list) { c ->
                QaCard {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Maps the server status to a pill tone. Any status not listed, including
                        // "pending", gets "warn".
                        Pill(c.status, when (c.status) { "approved" -> "pass"; "rejected" -> "fail"; "signed_off" -> "gated"; else -> "warn" })
                        Text(c.kind, color = QaColors.muted, fontSize = 11.sp)
                        Text(c.repo, color = QaColors.accent, fontSize = 12.sp)
                    }
                    Text(c.title, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp))
                    // Long descriptions are cut to their first 280 characters.
                    if (c.description.isNotEmpty()) Text(c.description.take(280), color = QaColors.muted, fontSize = 12.sp)
                    Text("${c.files_changed} file(s) · +${c.additions}/-${c.deletions} · ${c.author}", color = QaColors.muted, fontSize = 11.sp)
                    if (c.signoff_by.isNotEmpty()) Text("🧪 signed off by ${c.signoff_by}", color = QaColors.muted, fontSize = 11.sp)
                    if (c.approved_by.isNotEmpty()) Text("🛡 approved by ${c.approved_by}", color = QaColors.muted, fontSize = 11.sp)
                    Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Sign-off is offered again after a rejection. It is not offered for
                        // "signed_off" or "approved" changes.
                        if (c.status == "pending" || c.status == "rejected") {
                            Button(onClick = { scope.launch {
                                // `runCatching` turns a thrown network error into `false`, so an
                                // exception and an unsuccessful HTTP response both show the same
                                // failure text.
                                if (runCatching { Net.api.signoffChange(c.id, NoteReq("Reviewed on mobile")).isSuccessful }.getOrDefault(false)) { msg = "Signed off ✓"; reload() } else msg = "Sign-off failed"
                            } }) { Text("Sign off") }
                        }
                        // Approval needs both a prior sign-off and an admin user. For other users
                        // a signed-off card shows no buttons.
                        if (c.status == "signed_off" && me.isAdmin) {
                            Button(onClick = { scope.launch {
                                // Approval sends an empty note, unlike sign-off, which sends a
                                // fixed note.
                                if (runCatching { Net.api.approveChange(c.id, NoteReq("")).isSuccessful }.getOrDefault(false)) { msg = "Approved ✓"; reload() } else msg = "Approve failed"
                            } }) { Text("Approve") }
                        }
                    }
                }
            }
            // Adds space after the last card.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}
