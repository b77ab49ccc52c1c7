package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so payloads may omit the title or any list.
 */
@Serializable
data class ReportResp(
    val title: String = "",
    val points: List<ReportPoint> = emptyList(),
    val series: List<ReportPoint> = emptyList(),
    val data: List<ReportPoint> = emptyList(),
) {
    /** The first non-empty of points, series and data. */
    val pts: List<ReportPoint>
        get() = points.ifEmpty { series }.ifEmpty { data }
}
