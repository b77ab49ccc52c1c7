/*
 * Plain holder for tracker testers, generated text, and online/running counts.
 */
package com.torvavia.qa.data

data class TrackerData(
    val testers: List<TrackerTester> = emptyList(),
    val generated: String = "",
    val onlineNow: Int = 0,
    val runningNow: Int = 0,
)
