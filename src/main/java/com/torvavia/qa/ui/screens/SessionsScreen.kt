/*
 * Shows a screen that loads the session list once through Net.api.sessions and lets the user start
 * a new session with an optional app and a required charter. Remembered local state holds the
 * loaded response, the two form fields, a busy flag and a message line for validation or server
 * errors. A successful start clears the form and passes the new id to onOpen, and tapping a listed
 * session passes its id the same way. A Loading indicator stands in for the list until the
 * response is present.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.clickable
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

import com.torvavia.qa.data.Net
import com.torvavia.qa.data.NewSession
import com.torvavia.qa.data.SessionsResp
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.data.errorText
import com.torvavia.qa.data.intField
import com.torvavia.qa.ui.Loading
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.theme.QaColors

import kotlinx.coroutines.launch

// Charter-based exploratory testing sessions: list existing ones and start new ones.

@Composable
fun SessionsScreen(me: WhoAmI, onOpen: (Int) -> Unit, onBack: () -> Unit) {
    // data stays null both before the first load finishes and when the request throws, because
    // runCatching turns any failure into null; in both cases the list area keeps showing Loading.
    var data by remember { mutableStateOf<SessionsResp?>(null) }
    var app by remember { mutableStateOf("") }
    var charter by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // The request runs in the remembered scope, so it is cancelled if the screen leaves
    // composition, and it replaces data wholesale with the new body.
    fun reload() {
        scope.launch { data = runCatching { Net.api.sessions().body() }.getOrNull() }
    }

    // The Unit key makes this load run once on first composition, not on every recomposition.
    LaunchedEffect(Unit) { reload() }

    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        TextButton(onClick = onBack) { Text("Back") }
        Text("Exploratory sessions", fontWeight = FontWeight.Bold, fontSize = 20.sp)
        Text("Time-boxed charter-driven testing — capture notes, bugs & ideas as you go",
            color = QaColors.muted, fontSize = 12.sp)

        if (msg.isNotEmpty()) {
            Text(msg, color = QaColors.accent, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
        }

        Spacer(Modifier.height(8.dp))

        QaCard {
            Text("Start a session", fontWeight = FontWeight.Bold)
            OutlinedTextField(app, { app = it }, modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                label = { Text("App (optional)") }, singleLine = true)
            OutlinedTextField(charter, { charter = it }, modifier = Modifier.fillMaxWidth().height(90.dp).padding(top = 6.dp),
                label = { Text("Charter — the mission for this session") })
            Button(onClick = {
                if (charter.isBlank()) { msg = "A charter is required."; return@Button }
                busy = true; msg = ""
                scope.launch {
                    // Both fields are trimmed before sending; a thrown exception yields a null r,
                    // which falls through to the generic error message.
                    val r = runCatching { Net.api.startSession(NewSession(app = app.trim(), charter = charter.trim())) }.getOrNull()
                    // busy is cleared before the result is checked, so the button re-enables on
                    // every outcome.
                    busy = false
                    // The id is read through intField with the keys "id" and "session_id".
                    // Navigation needs a successful response and a positive id; a body yielding 0
                    // or null shows the error text instead.
                    val id = r?.body()?.intField("id", "session_id")
                    if (r != null && r.isSuccessful && id != null && id > 0) {
                        app = ""; charter = ""
                        onOpen(id)
                    } else msg = r?.errorText() ?: "Could not start the session."
                }
            }, enabled = !busy, modifier = Modifier.padding(top = 8.dp)) {
                Text("Start session")
            }
        }

        Spacer(Modifier.height(10.dp))
        // return@Column ends the column early, so nothing below the form is drawn until data
        // arrives.
        val d = data ?: run { Loading(); return@Column }
        if (d.sessions.isEmpty()) {
            Text("No sessions yet.", color = QaColors.muted)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(d.sessions) { s ->
                    QaCard(Modifier.clickable { onOpen(s.id) }) {
                        Row(verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            if (s.app.isNotEmpty()) Pill(s.app, "accent")
                            // Active sessions get the "warn" tone and ended ones the "pass" tone.
                            Pill(if (s.active) "active" else "ended",
                                if (s.active) "warn" else "pass")
                            Spacer(Modifier.weight(1f))
                            if (s.duration_human.isNotEmpty())
                                Text(s.duration_human, color = QaColors.muted, fontSize = 11.sp)
                        }
                        Text(s.charter.ifEmpty { "(no charter)" },
                            fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp))
                        // The count takes the larger of note_count and notes.size, so note_count 0
                        // with 3 notes shows "3 note(s)". The start time and tester are appended
                        // only when non-empty.
                        Text("${maxOf(s.note_count, s.notes.size)} note(s)" +
                                (if (s.started_at_human.isNotEmpty()) " · ${s.started_at_human}" else "") +
                                (if (s.tester.isNotEmpty()) " · ${s.tester}" else ""),
                            color = QaColors.muted, fontSize = 12.sp)
                    }
                }
                // A trailing spacer leaves room below the last card.
                item { Spacer(Modifier.height(30.dp)) }
            }
        }
    }
}
