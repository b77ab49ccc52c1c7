package com.torvavia.qa.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A locally cached test case. */
@Entity(tableName = "cached_cases")
data class CachedCase(
    @PrimaryKey val id: Int,
    val appId: String = "",
    val title: String = "",
    val status: String = "",
    val priority: String = "",
    val testType: String = "",
    val cachedAt: Long = 0,
)
