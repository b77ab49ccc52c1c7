/*
 * Serializable review request that carries an action string, with note defaulting to empty when
 * omitted.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class RunReviewReq(val action: String, val note: String = "")
