/*
 * Runs one exploratory session on screen: it fetches the session by id, ticks an elapsed-time
 * counter from its start time, and, while the session is active, lets the user write a note, bug
 * or idea with attached images, or end the session. Each server change goes through a helper that
 * receives setters for busy and status plus the shared session state. The screen refetches
 * afterward, so what is drawn always comes from that one state value. The busy flag disables the
 * attach, add and end buttons while such a call runs, and a null session shows the loading view.
 */
package com.torvavia.qa.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.torvavia.qa.data.ExpSession
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.evidenceUrl
import com.torvavia.qa.ui.Loading
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.theme.QaColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.Instant

/** Live exploratory session: running timer, charter, timestamped capture with evidence. */
@Composable
fun SessionRunScreen(sessionId: Int, onBack: () -> Unit) {
    // Kept as a MutableState object rather than only a delegate, so the helpers and the top-level
    // reload can write the same value that s reads.
    val session = remember { mutableStateOf<ExpSession?>(null) }
    var s by session
    var kind by remember { mutableStateOf("note") }
    var text by remember { mutableStateOf("") }
    // Evidence paths waiting to go with the next observation; a snapshot-state list, so any change
    // to it recomposes the count and thumbnails below.
    val attached = remember { mutableStateListOf<String>() }
    // Whole seconds since the session started, written only by the ticker effect.
    var elapsed by remember { mutableStateOf(0L) }
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // A failed request or a missing body leaves s null, which swaps the whole screen back to the
    // loading view at the early return further down.
    fun reload() { scope.launch { s = runCatching { Net.api.session(sessionId).body() }.getOrNull() } }
    LaunchedEffect(sessionId) { reload() }

    // 1s ticker from started_at; freezes when the session ends.
    val started = s
    // Keyed on status and start time, so a refetch that changes either cancels this loop and
    // starts a new one on the fresh snapshot; other refetches leave the running loop alone.
    LaunchedEffect(started?.status, started?.started_at) {
        val cur = s ?: return@LaunchedEffect
        val t0 = runCatching {
            // A timestamp with neither a trailing Z nor a plus sign gets Z appended, so it is read
            // as UTC; if parsing still fails, the ticker counts from now instead.
            Instant.parse(if (cur.started_at.endsWith("Z") || "+" in cur.started_at) cur.started_at else cur.started_at + "Z").toEpochMilli()
        }.getOrNull() ?: System.currentTimeMillis()
        // cur is the snapshot captured when this effect launched, so the loop keeps counting until
        // a key change restarts the effect with a session whose active flag is false.
        while (cur.active) {
            // For example, 125,400 ms since start gives 125 seconds; a clock behind the server
            // start clamps to 0 instead of going negative.
            elapsed = (System.currentTimeMillis() - t0).coerceAtLeast(0) / 1000
            delay(1000)
        }
    }

    // The content picker yields null when the user backs out, and then nothing is uploaded and
    // busy is not touched.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            uploadSessionShot(ctx, uri, attached, { busy = it }, { status = it })
        }
    }

    // Returning Loading() exits the composable early, so nothing below runs until a session has
    // been fetched.
    val cur = s ?: return Loading()
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(14.dp)) {
        TextButton(onClick = onBack) { Text("← Back") }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (cur.app.isNotEmpty()) Pill(cur.app, "accent")
            Pill(if (cur.active) "active" else "ended", if (cur.active) "warn" else "pass")
        }
        Text(cur.charter.ifEmpty { "(no charter)" }, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
        // While active it shows the live counter; once ended, it prefers the server's duration
        // text and falls back to the last counted seconds, for example 3725 as "1:02:05".
        Text(if (cur.active) "⏱ ${fmtElapsed(elapsed)} elapsed" else "Duration ${cur.duration_human.ifEmpty { fmtElapsed(elapsed) }}", color = if (cur.active) QaColors.accent else QaColors.muted, fontSize = 13.sp)
        if (status.isNotEmpty()) Text(status, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))

        if (cur.active) {
            Spacer(Modifier.height(10.dp))
            QaCard {
                Text("Add observation", fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.padding(top = 6.dp)) {
                    for ((k, label) in listOf("note" to "📝 Note", "bug" to "🐞 Bug", "idea" to "💡 Idea")) {
                        // The selected kind is drawn as a filled button and the others as outlined
                        // ones; clicking any of them only changes kind.
                        if (kind == k) Button(onClick = { kind = k }) { Text(label, fontSize = 12.sp) }
                        else OutlinedButton(onClick = { kind = k }) { Text(label, fontSize = 12.sp) }
                    }
                }
                OutlinedTextField(text, { text = it }, modifier = Modifier.fillMaxWidth().height(90.dp).padding(top = 6.dp), label = { Text("Details") })
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 6.dp)) {
                    OutlinedButton(onClick = { picker.launch("image/*") }, enabled = !busy) { Text("Attach image") }
                    if (attached.isNotEmpty()) Text("${attached.size} attached", color = QaColors.muted, fontSize = 12.sp)
                }
                if (attached.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.padding(top = 6.dp)) {
                        // At most four thumbnails are shown, while the count beside the attach
                        // button reports every attached image.
                        for (p in attached.take(4)) AsyncImage(evidenceUrl(p), null, Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)))
                    }
                }
                // A blank text never reaches the server: only the status message changes, and busy
                // stays false.
                Button(
                    onClick = {
                        if (text.isBlank()) { status = "Add some detail first."; return@Button }
                        busy = true; status = ""
                        scope.launch {
                            runCatching {
                                // Text and images are cleared only on success, so a failed send
                                // keeps them for a retry; an error response shows its text.
                                submitSessionNote(sessionId, attached, kind, text, { text = it }, { busy = it },
                                    scope, session, { status = it })
                            }.onSuccess { if (text.isEmpty()) status = "Added." }
                                .onFailure { status = "Couldn't add — check your connection." }
                            // This runs after success or failure, because runCatching absorbs the
                            // exception. "Added." is written only when the text field ended up
                            // empty, so any status set during the call is otherwise left in place.
                            busy = false
                        }
                    },
                    enabled = !busy,
                    modifier = Modifier.padding(top = 8.dp),
                ) { Text("＋ Add ${kind}") }
            }
            Spacer(Modifier.height(10.dp))
            Button(
                onClick = {
                    busy = true
                    scope.launch {
                        // Both busy and status setters are handed over, and busy is forced back to
                        // false afterward either way.
                        runCatching { endSessionAndReload(sessionId, { busy = it }, { status = it }, scope, session) }
                            .onFailure { status = "Couldn't end the session." }
                        busy = false
                        // The refetch runs even after a failure, so the active pill, the form and
                        // the ticker keys follow whatever the server now reports.
                        reload()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = QaColors.bad),
            ) { Text("End session") }
        }

        Spacer(Modifier.height(14.dp))
        Text("Observations (${cur.notes.size})", fontWeight = FontWeight.Bold)
        if (cur.notes.isEmpty()) Text("Nothing captured yet.", color = QaColors.muted, fontSize = 12.sp)
        cur.notes.forEach { n ->
            QaCard(Modifier.padding(top = 6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Pill(n.kind, noteKind(n.kind))
                    Spacer(Modifier.weight(1f))
                    // The note's own time is preferred, then its creation time; when both are
                    // empty no timestamp is drawn.
                    val at = n.at.ifEmpty { n.created_at }
                    if (at.isNotEmpty()) Text(at, color = QaColors.muted, fontSize = 11.sp)
                }
                Text(n.text, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
                if (n.evidence.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.padding(top = 6.dp)) {
                        for (p in n.evidence.take(4)) AsyncImage(evidenceUrl(p), null, Modifier.size(60.dp).clip(RoundedCornerShape(8.dp)))
                    }
                }
                when {
                    // A note already linked to an issue only shows the link. One with a positive
                    // id can be filed, and a note with neither shows no action.
                    n.issue_id > 0 -> Text("→ filed as bug #${n.issue_id}", color = QaColors.ok, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                    n.id > 0 -> OutlinedButton(
                        onClick = {
                            scope.launch {
                                runCatching { convertNoteToIssue(sessionId, n, { status = it }, scope, session) }
                                    .onFailure { status = "Couldn't file the bug." }
                                // The refetch after either outcome makes a filed note show its
                                // issue link in place of this button.
                                reload()
                            }
                        },
                        modifier = Modifier.padding(top = 6.dp),
                    ) { Text("File as bug") }
                }
            }
        }
        Spacer(Modifier.height(30.dp))
    }
}

/** Refetches the session into [session]; a failed fetch leaves null, as the screen's own reload does. */
internal fun reload(scope: CoroutineScope, sessionId: Int, session: MutableState<ExpSession?>) {
    // Same fetch as the screen's local reload, but with scope and state passed in, so code outside
    // the composable can trigger it.
    scope.launch { session.value = runCatching { Net.api.session(sessionId).body() }.getOrNull() }
}

private fun fmtElapsed(sec: Long): String {
    // For example, 3725 seconds splits into 1 h, 2 min and 5 s and formats as "1:02:05"; 125
    // seconds has no hours and gives "02:05".
    val h = sec / 3600; val m = (sec % 3600) / 60; val s = sec % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}

/**
 * Maps a note kind to a Pill style name; "note" and any unknown kind fall through to the "gated"
 * style.
 */
private fun noteKind(k: String): String = when (k) {
    "bug" -> "fail"
    "idea" -> "accent"
    else -> "gated"
}
