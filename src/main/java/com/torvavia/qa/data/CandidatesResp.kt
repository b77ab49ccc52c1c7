/*
 * Serializable wrapper holding a list of candidate cases; absent "cases" decodes as empty.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class CandidatesResp(val cases: List<CandidateCase> = emptyList())
