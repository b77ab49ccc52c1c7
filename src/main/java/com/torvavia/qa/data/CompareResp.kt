/*
 * Serializable holder pairing test configurations with comparison rows; either list decodes as
 * empty when missing.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class CompareResp(
    val configs: List<TestConfig> = emptyList(),
    val cases: List<CompareRow> = emptyList(),
)
