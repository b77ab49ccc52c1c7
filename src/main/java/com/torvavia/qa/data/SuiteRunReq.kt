/*
 * Serializable suite-run request where only suite_id is required and environment defaults to
 * production.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class SuiteRunReq(
    val suite_id: String,
    val tester: String = "",
    val build: String = "",
    val environment: String = "production",
)
