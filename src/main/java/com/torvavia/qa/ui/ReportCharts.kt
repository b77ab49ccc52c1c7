/*
 * Turns the points of a ReportResp into chart series for three cards: burndown, defect trend and
 * throughput. Each value comes from f, which takes the first non-null of several alternative
 * fields and plots missing data as 0. Optional series are dropped when no point is above 0.
 */
package com.torvavia.qa.ui

import androidx.compose.runtime.Composable
import com.torvavia.qa.data.ReportPoint
import com.torvavia.qa.data.ReportResp
import com.torvavia.qa.ui.theme.QaColors

// First non-null value as a float, 0 when all are null.
private fun ReportPoint.f(vararg v: Double?) = (v.firstOrNull { it != null } ?: 0.0).toFloat()

@Composable
fun BurndownChart(resp: ReportResp) {
    // For a point with remaining null and total 12, the plotted value is 12.
    val rem = resp.pts.map { it.f(it.remaining, it.total, it.value, it.count) }
    val ideal = resp.pts.map { it.f(it.ideal) }
    val series = buildList {
        add(ChartSeries("remaining", QaColors.accent, rem))
        if (ideal.any { it > 0 }) add(ChartSeries("ideal", QaColors.muted, ideal))
    }
    ChartCard("Burndown", "cases remaining over time") { LineChartMini(series) }
}

@Composable
fun DefectTrendChart(resp: ReportResp) {
    val opened = resp.pts.map { it.f(it.opened, it.created) }
    val closed = resp.pts.map { it.f(it.closed, it.resolved) }
    val open = resp.pts.map { it.f(it.open) }
    val series = buildList {
        if (open.any { it > 0 }) add(ChartSeries("open", QaColors.bad, open))
        if (opened.any { it > 0 }) add(ChartSeries("opened", QaColors.warn, opened))
        if (closed.any { it > 0 }) add(ChartSeries("closed", QaColors.ok, closed))
    }.ifEmpty {
        listOf(ChartSeries("defects", QaColors.bad, resp.pts.map { it.f(it.value, it.count) }))
    }
    ChartCard("Defect trend", "open vs. opened vs. closed") { LineChartMini(series) }
}

@Composable
fun ThroughputChart(resp: ReportResp) {
    val totals = resp.pts.map { it.f(it.executed, it.completed, it.done, it.count, it.value) }
    ChartCard("Throughput", "cases executed per day") { BarChartMini(totals, QaColors.ok) }
}
