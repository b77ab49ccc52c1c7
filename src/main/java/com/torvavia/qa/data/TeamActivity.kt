/*
 * Serializable wrapper for a list of TeamDay entries, which decodes to an empty list when days is
 * absent.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class TeamActivity(
    val days: List<TeamDay> = emptyList()
)
