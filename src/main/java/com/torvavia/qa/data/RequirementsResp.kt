/*
 * Decodes a requirements response; any missing field becomes an empty list.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class RequirementsResp(
    val requirements: List<Requirement> = emptyList(),
    val statuses: List<String> = emptyList(),
)
