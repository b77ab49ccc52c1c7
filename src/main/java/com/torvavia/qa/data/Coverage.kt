/*
 * Every field has a default, so input without any of these keys still decodes; the serialized key
 * names are the property names.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class Coverage(
  val overall: Prog = Prog(),
  val by_app: List<AppCov> = emptyList(),
  val runs: RunsPass = RunsPass(),
  val open_bugs: Map<String, Int> = emptyMap(),
)
