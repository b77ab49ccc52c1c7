/*
 * Serializable bundle of the user, a day list and today; defaults make every field optional when
 * decoding.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class ActivityMe(
    val me: WhoAmI = WhoAmI(),
    val days: List<Day> = emptyList(),
    val today: Day = Day(),
)
