/*
 * Holds one Room DAO for the whole process, set by init. Until init runs, every queue and cache
 * call does nothing and the reads return empty values. Callers save step updates, drafts, finishes
 * and evidence files as rows, then call requestSync so SyncWorker can send them. pendingTotal
 * exposes the DAO's pending count as a Flow.
 */
package com.torvavia.qa.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.torvavia.qa.data.db.CachedCase
import com.torvavia.qa.data.db.PendingEvidence
import com.torvavia.qa.data.db.PendingFinish
import com.torvavia.qa.data.db.PendingStep
import com.torvavia.qa.data.db.QaDao
import com.torvavia.qa.data.db.QaDb
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Offline-tolerant run execution. Updates are queued to Room and synced in the
 * background by a network-constrained work request with exponential backoff.
 * Cases are cached locally so a run can be loaded without a connection.
 */
object OfflineRepo {

    /**
     * Stays null until init runs; the safe calls below depend on that to become no-ops.
     */
    private var dao: QaDao? = null
    private lateinit var appContext: Context

    /**
     * Keeps the application context rather than the caller's context, so the DAO is not tied to
     * one screen.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        dao = QaDb.get(appContext).dao()
    }

    /**
     * Returns true only when the active network offers internet and has also been validated. Any
     * exception thrown along the way gives false.
     */
    fun online(context: Context): Boolean = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val n = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(n) ?: return false
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }.getOrDefault(false)

    fun pendingTotal(): Flow<Int> = dao?.pendingTotal() ?: flowOf(0)

    /**
     * Null arguments become empty strings, so a stored row never holds null text; draft=false
     * marks it as a final update.
     */
    suspend fun queueStep(runId: Int, idx: Int, status: String?, note: String?, evidence: String?, remark: Boolean) {
        dao?.queueStep(
            PendingStep(
                runId = runId, stepIdx = idx, status = status ?: "", note = note ?: "",
                evidence = evidence ?: "", remark = remark, draft = false,
                createdAt = System.currentTimeMillis(),
            )
        )
    }

    /**
     * Drafts carry no status and no remark; draft separates them from final step updates.
     */
    suspend fun queueDraft(runId: Int, idx: Int, note: String?, evidence: String?) {
        dao?.queueStep(
            PendingStep(
                runId = runId, stepIdx = idx, status = "", note = note ?: "",
                evidence = evidence ?: "", remark = false, draft = true,
                createdAt = System.currentTimeMillis(),
            )
        )
    }

    suspend fun queueFinish(runId: Int, notes: String?) {
        dao?.queueFinish(PendingFinish(runId = runId, notes = notes ?: "", createdAt = System.currentTimeMillis()))
    }

    /**
     * The row keeps only the absolute path, so the file has to stay at that location until it is
     * synced.
     */
    suspend fun queueEvidence(localFile: File, runId: Int, idx: Int) {
        dao?.queueEvidence(PendingEvidence(localPath = localFile.absolutePath, runId = runId, stepIdx = idx,
            createdAt = System.currentTimeMillis()))
    }

    /**
     * Clears the cache before inserting, so cases from an earlier load do not remain; with no DAO,
     * nothing is cleared.
     */
    suspend fun cacheCases(rows: List<CachedCase>) { val d = dao ?: return; d.clearCases(); d.putCases(rows) }
    suspend fun cachedCases(): List<CachedCase> = dao?.cachedCases() ?: emptyList()

    fun requestSync(context: Context) {
        val req = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // REPLACE cancels any queued or running sync and starts this one, so repeated calls end up
        // as one pending worker. Retries wait 30 seconds, then 60, then 120, doubling each time.
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(SyncWorker.UNIQUE, ExistingWorkPolicy.REPLACE, req)
    }
}
