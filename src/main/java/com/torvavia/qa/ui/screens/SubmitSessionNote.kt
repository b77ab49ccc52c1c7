/*
 * Sends a note with its kind, text and evidence URLs, clears busy, and on success empties the
 * input and evidence and reloads the session, otherwise shows the error.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.torvavia.qa.data.ExpSession
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.SessionNoteReq
import com.torvavia.qa.data.errorText
import kotlinx.coroutines.CoroutineScope

internal suspend fun submitSessionNote(
  sessionId: Int,
  evidence: SnapshotStateList<String>,
  kind: String,
  text: String,
  onText: (String) -> Unit,
  onBusy: (Boolean) -> Unit,
  scope: CoroutineScope,
  session: MutableState<ExpSession?>,
  onMsg: (String) -> Unit,
) {
  // toList copies the evidence, so clearing the state list below does not alter the request body.
  val body = SessionNoteReq(kind, text.trim(), evidence.toList())
  val r = Net.api.addSessionNote(sessionId, body)
  onBusy(false)
  if (r.isSuccessful) {
    // Text and evidence are cleared only on success, so a failed send keeps the draft for another
    // try.
    onText("")
    evidence.clear()
    reload(scope, sessionId, session)
  } else onMsg(r.errorText())
}
