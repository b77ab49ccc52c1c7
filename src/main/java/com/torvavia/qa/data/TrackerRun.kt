/*
 * One run's progress as stepDone of stepTotal, with zero and empty defaults.
 */
package com.torvavia.qa.data

data class TrackerRun(
    val tcNo: String = "",
    val name: String = "",
    val app: String = "",
    val stepDone: Int = 0,
    val stepTotal: Int = 0,
    val startedHuman: String = "",
)
