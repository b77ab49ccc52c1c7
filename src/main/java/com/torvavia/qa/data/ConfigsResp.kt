/*
 * Holds a list of test configurations; the list defaults to empty when missing.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class ConfigsResp(
  val configs: List<TestConfig> = emptyList(),
)
