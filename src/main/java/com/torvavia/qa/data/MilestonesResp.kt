/*
 * Wraps a list of milestones; a missing key decodes to an empty list.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class MilestonesResp(val milestones: List<Milestone> = emptyList())
