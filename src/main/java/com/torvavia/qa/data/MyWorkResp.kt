/*
 * Serializable work-items response whose fields all default when the JSON omits them.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class MyWorkResp(
    val items: List<MyWorkItem> = emptyList(),
    val counts: MyWorkCounts = MyWorkCounts(),
    val tester: String = "",
)
