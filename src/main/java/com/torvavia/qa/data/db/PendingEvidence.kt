package com.torvavia.qa.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A local evidence file for a run step that is still waiting to be uploaded. */
@Entity(tableName = "pending_evidence")
data class PendingEvidence(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val localPath: String,
    val runId: Int,
    val stepIdx: Int,
    val createdAt: Long = 0,
)
