/*
 * Serializable wrapper for a list of issues that defaults to empty when the key is absent.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class IssuesResp(val issues: List<Issue> = emptyList())
