/*
 * Ends the session on the server, clears the busy flag, then shows a success or error message and
 * reloads the session only when the call succeeded.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.ExpSession
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.errorText
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonObject

internal suspend fun endSessionAndReload(
  sessionId: Int,
  onBusy: (Boolean) -> Unit,
  onMsg: (String) -> Unit,
  scope: CoroutineScope,
  session: MutableState<ExpSession?>
) {
  val r = Net.api.endSession(sessionId, buildJsonObject {})
  // Busy is cleared before the result is checked, so it is reset on both success and error.
  onBusy(false)
  if (r.isSuccessful) {
    onMsg("Session ended ✓")
    reload(scope, sessionId, session)
  } else onMsg(r.errorText())
}
