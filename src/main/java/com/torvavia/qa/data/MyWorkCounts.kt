/*
 * Serializable retest and assigned counts, with total as their sum.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable data class MyWorkCounts(
  val retest: Int = 0,
  val assigned: Int = 0,
) { val total get() = retest + assigned }
