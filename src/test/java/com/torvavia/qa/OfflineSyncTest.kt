/*
 * Queues test-run work in OfflineRepo, follows the pendingTotal count, and replays the queue by
 * calling SyncWorker.doWork directly, without WorkManager scheduling. The worker then gets
 * hand-built WorkerParameters. Each test starts a run through the API, calls OfflineRepo.init
 * before queuing, and checks the stub server's run afterwards. The second test drops the step
 * routes. It shows that unsent items stay queued, the run's finish waits, and the worker asks for
 * a retry until the routes are restored.
 */
package com.torvavia.qa

import android.content.Context
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.OfflineRepo
import com.torvavia.qa.data.SyncWorker
import java.io.File
import java.net.URL
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OfflineSyncTest : AppTest() {
    private fun runSync(): ListenableWorker.Result {
        // A single-thread executor serves as both background executor and task executor for this
        // one worker.
        val ex = Executors.newSingleThreadExecutor()
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            ex, Dispatchers.Default, WorkManagerTaskExecutor(ex), object : WorkerFactory() { override fun createWorker(c: Context, n: String, p: WorkerParameters) = null },
            ProgressUpdater { _, _, _ -> error("no progress") }, ForegroundUpdater { _, _, _ -> error("no foreground") })
        return runBlocking { SyncWorker(app, params).doWork() }
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms and throws IllegalStateException naming the condition after ten
        // seconds.
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; Thread.sleep(20) }
    }

    @Test fun queuedWorkIsCountedAndReplayed() = runBlocking {
        loginAs()
        val runId = Net.api.startRun(1, JsonObject(emptyMap())).body()!!.run_id
        OfflineRepo.init(app)
        val counts = CopyOnWriteArrayList<Int>()
        // Collects every emitted count on the IO dispatcher, so the test can wait for a given
        // total.
        val watch = CoroutineScope(Dispatchers.IO).launch { OfflineRepo.pendingTotal().collect { counts += it } }
        // The first count arrives before anything is queued, so later counts reflect only the
        // items added below.
        waitFor("first count") { counts.isNotEmpty() }

        val shot = File(app.cacheDir, "step1.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4, 5)) }
        OfflineRepo.queueEvidence(shot, runId, 0)
        OfflineRepo.queueDraft(runId, 2, "half way", "")
        OfflineRepo.queueStep(runId, 0, "pass", "fine", "", false)
        OfflineRepo.queueStep(runId, 1, "fail", "button dead", "", false)
        OfflineRepo.queueFinish(runId, "synced later")
        // Five items are queued: one evidence file, one draft, two steps and one finish, so the
        // count must reach 5.
        waitFor("count of 5") { counts.last() == 5 }

        assertEquals(ListenableWorker.Result.success(), runSync())
        assertEquals(0, OfflineRepo.pendingTotal().first())
        watch.cancel()

        val run = server.db.run(runId)
        // Step 2 only has a draft, so it has no result.
        assertEquals(listOf("pass", "fail", null), run.steps.map { it.result?.status })
        assertEquals("half way", run.steps[2].draftNote)
        assertEquals("failed", run.status)
        assertEquals("synced later", run.notes)
        val url = run.steps[0].result!!.evidence
        assertTrue(url.startsWith("/uploads/"))
        // The upload path is joined to server.url without its leading slash; the file served must
        // hold the same five bytes.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5), URL(server.url + url.trimStart('/')).readBytes())
        assertEquals("image/png", server.db.uploads.values.single().type)
    }

    @Test fun whatFailsToSendStaysQueuedAndHoldsBackItsRunsFinish() = runBlocking {
        loginAs()
        val runId = Net.api.startRun(1, JsonObject(emptyMap())).body()!!.run_id
        OfflineRepo.init(app)
        val shot = File(app.cacheDir, "step1.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        OfflineRepo.queueEvidence(shot, runId, 0)
        OfflineRepo.queueStep(runId, 1, "fail", "button dead", "", false)
        OfflineRepo.queueFinish(runId, "synced later")
        // The draft and step routes fail, which here also stops the evidence for step 0 from being
        // sent.
        drop("POST", "api/runs/{id}/steps/{idx}/draft"); drop("POST", "api/runs/{id}/steps/{idx}")

        assertEquals(ListenableWorker.Result.retry(), runSync())
        // All three items stay queued: the evidence, the step and the finish. The picture file is
        // kept, and the run stays in_progress because the finish is held back too.
        assertEquals(3, OfflineRepo.pendingTotal().first())
        assertTrue(shot.exists())
        assertEquals("in_progress", server.db.run(runId).status)

        restoreRoutes()
        assertEquals(ListenableWorker.Result.success(), runSync())
        val run = server.db.run(runId)
        assertEquals(listOf("failed", "fail"), listOf(run.status, run.steps[1].result?.status))
        // Once sent, the step 0 evidence is stored as the step's draftEvidence under /uploads/.
        assertTrue(run.steps[0].draftEvidence.startsWith("/uploads/"))
    }
}
