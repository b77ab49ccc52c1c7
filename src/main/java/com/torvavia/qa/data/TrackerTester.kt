/*
 * Holds one tester's tracked state as an immutable value. Every field has a default, so an empty
 * record starts not punched in, with the tab visible and all counts zero.
 */
package com.torvavia.qa.data

/**
 * As a data class, equality and copy() cover every field, so a change is made by copying with new
 * values.
 */
data class TrackerTester(
    val email: String = "",
    val name: String = "",
    val presence: ChatPresence = ChatPresence(),
    val currentRuns: List<TrackerRun> = emptyList(),
    val runningCount: Int = 0,
    val workingMin: Double = 0.0,
    val idleMin: Double = 0.0,
    val evidenceEvents: Int = 0,
    val punchedIn: Boolean = false,
    val retest: Int = 0,
    val assigned: Int = 0,
    val unread: Int = 0,
    val curView: String = "",
    val tabVisible: Boolean = true,
    val pageSwitches: Int = 0,
    val tabSwitches: Int = 0,
    val awayMin: Double = 0.0
)
