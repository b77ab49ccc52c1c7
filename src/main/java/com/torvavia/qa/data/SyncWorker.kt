package com.torvavia.qa.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.torvavia.qa.data.db.QaDb
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File

/** Replays queued offline evidence uploads, step results and run finishes. */
class SyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        runCatching { Net.init(applicationContext) }   // init failure is ignored; calls below then fail and retry
        val dao = QaDb.get(applicationContext).dao()
        var failed = false
        // Runs with a step or evidence still queued after this pass; their finishes wait for the
        // next pass.
        val unsent = mutableSetOf<Int>()
        // Upload queued evidence first, then attach each uploaded reference to its step as a draft.
        for (ev in dao.pendingEvidence()) {
            try {
                val f = File(ev.localPath)
                val uploaded = uploadEvidenceFile(f)
                if (uploaded == null) {
                    if (f.exists()) { failed = true; unsent += ev.runId } else dao.delete(ev)   // file gone => discard
                    continue
                }
                // A thrown attach keeps the file and row queued (see the catch below), so the next
                // pass uploads and attaches them again.
                Net.api.draftStep(ev.runId, ev.stepIdx, buildJsonObject { put("note", ""); put("evidence", uploaded) })
                runCatching { f.delete() }
                dao.delete(ev)
            } catch (_: Exception) { failed = true; unsent += ev.runId }
        }
        for (s in dao.pendingSteps()) {
            try {
                if (s.draft) Net.api.draftStep(s.runId, s.stepIdx,
                    buildJsonObject { put("note", s.note); put("evidence", s.evidence) })
                else Net.api.recordStep(s.runId, s.stepIdx, StepReq(s.status, s.note, s.evidence, s.remark))
                // Deleting only after the call returns keeps the row queued when it throws.
                dao.delete(s)
            } catch (_: Exception) { failed = true; unsent += s.runId }   // keep queued, retry
        }
        // Finishes run after steps, so a run's queued steps are sent before it is finished in the
        // same pass; a run whose step or evidence failed to send stays open until a later pass
        // sends them.
        for (f in dao.pendingFinishes()) {
            if (f.runId in unsent) continue
            try {
                Net.api.finishRun(f.runId, buildJsonObject { put("notes", f.notes) })
                dao.delete(f)
            } catch (_: Exception) { failed = true }
        }
        // One failure retries the whole worker; rows already deleted are not sent again.
        return if (failed) Result.retry() else Result.success()
    }

    companion object { const val UNIQUE = "finiteqa-offline-sync" }
}
