/*
 * Serializable wrapper for a list of suites; a missing suites key decodes to an empty list.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable data class SuitesResp(val suites: List<Suite> = emptyList())
