package com.torvavia.qa.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.OfflineRepo
import com.torvavia.qa.data.errorText
import com.torvavia.qa.ui.Coach
import com.torvavia.qa.ui.Fx
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Saves a run-level draft first, then marks the run final — offline-safe: if
 * there's no connection (or the call fails) the finish is queued and a sync is
 * requested. On success we fire the pending reaction and refresh the coach.
 * Calls [onDone] after, except when the server rejects the finish.
 */
internal suspend fun finishRunFlow(
    context: Context,
    runId: Int,
    evidence: SnapshotStateList<String>,
    scope: CoroutineScope,
    cur: MutableState<Int>,
    note: MutableState<String>,
    busy: MutableState<Boolean>,
    msg: MutableState<String>,
    onDone: () -> Unit,
) {
    // The draft is saved before any branch, so evidence and note are kept even when the finish is
    // queued or rejected.
    saveDraft(evidence, scope, cur, note, context, runId)
    if (!OfflineRepo.online(context)) {
        OfflineRepo.queueFinish(runId, notes = "")
        OfflineRepo.requestSync(context)
        busy.value = false
        onDone()
        return
    }
    val resp = try {
        Net.api.finishRun(runId, buildJsonObject { put("notes", "") })
    } catch (_: Exception) {
        // A thrown call gets the same handling as being offline: the finish is queued, a sync is
        // requested and onDone still runs.
        OfflineRepo.queueFinish(runId, notes = "")
        OfflineRepo.requestSync(context)
        busy.value = false
        onDone()
        return
    }
    // On a rejected finish, busy is cleared and msg is set, but onDone is not called.
    busy.value = false
    if (resp.isSuccessful) {
        Fx.fireReaction(resp.body()?.reaction)
        // A failed coach refresh is ignored so it cannot block onDone once the server has accepted
        // the finish.
        runCatching { Coach.refresh(celebrate = true) }
        onDone()
    } else msg.value = errorText(resp)
}
