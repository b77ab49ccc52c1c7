/*
 * Holds a coach summary: an optional next item, three counts, and two texts.
 */
package com.torvavia.qa.ui

data class CoachData(
    val next: CoachNext?,
    val retest: Int,
    val assigned: Int,
    val doneToday: Int,
    val message: String,
    val cheer: String,
)
