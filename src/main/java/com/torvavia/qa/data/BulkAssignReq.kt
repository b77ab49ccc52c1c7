package com.torvavia.qa.data

import kotlinx.serialization.Serializable

// Bulk-assign many ids at once.
@Serializable data class BulkAssignReq(
    val ids: List<Int>,
    val assign: String = ""
)
