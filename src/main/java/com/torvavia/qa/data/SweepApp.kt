/*
 * Serializable record of one app; every field has a default, so absent keys decode to empty
 * strings or null numbers.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable data class SweepApp(
  val id: String = "",
  val name: String = "",
  val url: String = "",
  val status: String = "",
  val latency_ms: Int? = null,
  val http: Int? = null,
  val version: String = "",
  val error: String = "",
  val tls_days_left: Int? = null,
)
