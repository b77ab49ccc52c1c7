/*
 * Shows every issue as a card in a horizontally scrolling row of status lanes, and lets the user
 * pick a new status for one issue in a dialog. The issue list lives in a nullable state that
 * reload fills from Net.api.issues(). Null means the list is still loading, while a failed or
 * empty fetch becomes an empty list. A non-null selectedState opens the picker. Its buttons clear
 * the selection, post a pending-move message and hand the move to moveIssue in the screen's
 * coroutine scope, which also receives the same issues state.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavia.qa.data.Issue
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.ui.theme.QaColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Kanban board: grouped lanes; tap a card -> status picker. */
private val BOARD_STATUSES =
    listOf("open", "in_progress", "fixed", "verified", "closed", "wontfix")

/**
 * Turns underscores into spaces and capitalises only the first character, so "in_progress" becomes
 * "In progress" and "wontfix" becomes "Wontfix".
 */
internal fun colLabel(s: String): String =
    s.replace('_', ' ').replaceFirstChar { it.uppercase() }

@Composable
fun BoardScreen(me: WhoAmI, onOpen: (Int) -> Unit, onBack: () -> Unit) {
    // Null until the first reload finishes; reload never sets it back to null, so later reloads
    // keep the old cards on screen until new data arrives.
    val issues = remember { mutableStateOf<List<Issue>?>(null) }
    // Kept as a MutableState and also as a delegated var, because the raw state is handed to
    // BoardIssueItem while local code reads and writes through the delegate.
    val selectedState = remember { mutableStateOf<Issue?>(null) }
    var selected by selectedState
    // Kept the same way so moveIssue can receive the MutableState while the click handler assigns
    // through the delegate.
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val scope = rememberCoroutineScope()

    fun reload() = scope.reload(issues)

    // Keyed on Unit, so the first fetch runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) { Text("←") }
        }
        Text("Issue board", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("Tap a card to move it across statuses", color = QaColors.muted, fontSize = 12.sp)
        if (message.isNotEmpty())
            Text(message, Modifier.padding(top = 4.dp), color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
        Spacer(Modifier.height(10.dp))

        val all = issues.value
        // Column is inline, so this return leaves BoardScreen itself; while loading, neither the
        // lanes nor the picker dialog are composed.
        if (all == null) { com.torvavia.qa.ui.Loading(); return }

        // Known statuses plus any extra ones present in the data.
        val cols = (BOARD_STATUSES + all.map { it.status }.filter { it !in BOARD_STATUSES }.distinct())
        // The six known statuses always come first in fixed order, even when empty; unknown ones
        // follow in order of first appearance, each once. Data with statuses "blocked", "triage",
        // "blocked" adds two lanes after "Wontfix".
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            cols.forEach { status ->
                val lane = all.filter { it.status == status }
                Column(Modifier.width(240.dp), horizontalAlignment = Alignment.Start) {
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        modifier = Modifier.padding(bottom = 6.dp)) {
                        Text(colLabel(status), fontWeight = FontWeight.Bold)
                        // The count badge uses "warn" for open and in_progress and "pass" for
                        // every other lane, including extra ones.
                        com.torvavia.qa.ui.Pill("${lane.size}",
                            if (status == "open" || status == "in_progress") "warn" else "pass")
                    }
                    // The dash only marks an empty lane; the LazyColumn below is still laid out at
                    // its fixed 560 dp height.
                    if (lane.isEmpty()) Text("—", color = QaColors.muted, fontSize = 12.sp)
                    LazyColumn(Modifier.height(560.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The picker below opens whenever selectedState holds an issue.
                        items(lane.size, contentType = BoardContentTypeOf(BoardNoContentType, lane)) { idx ->
                            BoardIssueItem(this, idx, lane, selectedState, me, onOpen)
                        }
                        item { Spacer(Modifier.height(8.dp)) }
                    }
                }
            }
        }
    }

    // Status picker for the selected issue.
    selected?.let { i ->
        AlertDialog(onDismissRequest = { selected = null },
            title = { Text("Move #${i.id}") },
            text = {
                Column {
                    Text(i.title, color = QaColors.muted, fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                    // Only the six known statuses are offered, so an issue in an extra lane can
                    // move into a known lane but never into another extra status. Each click
                    // copies the id before clearing the selection, so the dialog closes at once
                    // and the coroutine does not depend on the cleared state.
                    BOARD_STATUSES.forEach { s ->
                        TextButton(
                            onClick = {
                                val id = i.id
                                selected = null
                                scope.launch {
                                    // The message is set before the request, so the pending move
                                    // shows at once.
                                    message = "#$id → ${colLabel(s)}"
                                    // moveIssue reports the server's answer; a thrown call reloads here.
                                    runCatching { moveIssue(id, s, messageState, scope, issues) }
                                        .onFailure { message = it.message ?: "Move failed"; reload() }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = s != i.status,
                        ) {
                            // The current status is marked with a filled dot and its button is
                            // disabled, so a move to the same status cannot be requested.
                            Text((if (s == i.status) "● " else "○ ") + colLabel(s),
                                modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { selected = null }) { Text("OK") } })
    }
}

/**
 * Starts the fetch in the given scope and returns at once. A thrown call and a null body both
 * leave an empty list, so a failed load looks the same as a board with no issues.
 */
internal fun CoroutineScope.reload(issues: MutableState<List<Issue>?>) {
    launch {
        issues.value = runCatching { Net.api.issues().body()?.issues }.getOrNull() ?: emptyList()
    }
}
