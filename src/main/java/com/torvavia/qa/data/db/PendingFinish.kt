package com.torvavia.qa.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A run finish that is still waiting to be sent. */
@Entity(tableName = "pending_finishes")
data class PendingFinish(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val runId: Int,
    val notes: String = "",
    val createdAt: Long = 0,
)
