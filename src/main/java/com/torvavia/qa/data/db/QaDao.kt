/*
 * Declares the Room queries for an offline store: a cache of test cases that can be overwritten,
 * plus three queues (step results, finishes and evidence). Each queue is read oldest-first by
 * createdAt, and a row is removed once it has been handled.
 */
package com.torvavia.qa.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface QaDao {
    // --- cached test cases ---
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putCases(rows: List<CachedCase>)

    @Query("SELECT * FROM cached_cases ORDER BY id")
    suspend fun cachedCases(): List<CachedCase>

    @Query("DELETE FROM cached_cases")
    suspend fun clearCases()

    // --- step results ---
    @Insert
    suspend fun queueStep(row: PendingStep): Long

    /**
     * Ordering by createdAt lets queued results be replayed in the order they were recorded; rows
     * that share a createdAt value come back in no guaranteed order.
     */
    @Query("SELECT * FROM pending_steps ORDER BY createdAt")
    suspend fun pendingSteps(): List<PendingStep>

    /**
     * Room matches the row by its primary key id, so pass a row read from pendingSteps() with its
     * generated id intact.
     */
    @Delete
    suspend fun delete(row: PendingStep)

    // --- finishes ---
    @Insert
    suspend fun queueFinish(row: PendingFinish): Long

    @Query("SELECT * FROM pending_finishes ORDER BY createdAt")
    suspend fun pendingFinishes(): List<PendingFinish>

    @Delete
    suspend fun delete(row: PendingFinish)

    // --- evidence ---
    @Insert
    suspend fun queueEvidence(row: PendingEvidence): Long

    @Query("SELECT * FROM pending_evidence ORDER BY createdAt")
    suspend fun pendingEvidence(): List<PendingEvidence>

    @Delete
    suspend fun delete(row: PendingEvidence)

    // Observable pending count.
    @Query("SELECT (SELECT COUNT(*) FROM pending_steps) + (SELECT COUNT(*) FROM pending_finishes) + (SELECT COUNT(*) FROM pending_evidence)")
    fun pendingTotal(): Flow<Int>
}
