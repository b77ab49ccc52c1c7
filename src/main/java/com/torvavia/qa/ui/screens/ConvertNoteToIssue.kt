/*
 * Asks the server to turn a session note into a bug, sending the note's id, then reports the
 * outcome through onMsg and reloads the session only on success.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.ExpSession
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.SessionNote
import com.torvavia.qa.data.errorText
import com.torvavia.qa.data.intField
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun convertNoteToIssue(
  sessionId: Int,
  note: SessionNote,
  onMsg: (String) -> Unit,
  scope: CoroutineScope,
  session: MutableState<ExpSession?>
) {
  val r = Net.api.sessionNoteToIssue(sessionId, buildJsonObject { put("note_id", note.id) })
  if (r.isSuccessful) {
    // A missing body gives 0, and any id not above 0 gives the message without a number, e.g. 57
    // gives "Converted to bug #57 ✓".
    val issueId = r.body()?.intField("id", "issue_id") ?: 0
    onMsg(if (issueId > 0) "Converted to bug #$issueId ✓" else "Converted to bug ✓")
    reload(scope, sessionId, session)
  } else onMsg(r.errorText())
}
