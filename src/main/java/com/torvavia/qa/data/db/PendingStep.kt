package com.torvavia.qa.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Offline queue entry for a step result. */
@Entity(tableName = "pending_steps")
data class PendingStep(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val runId: Int,
    val stepIdx: Int,
    val status: String = "",
    val note: String = "",
    val evidence: String = "",
    val remark: Boolean = false,
    val draft: Boolean = false,
    val createdAt: Long = 0,
)
