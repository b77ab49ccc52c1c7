/*
 * Serializable request body with a required skip flag and a reason that callers may omit.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class SkipReq(
    val skip: Boolean,
    val reason: String = ""
)
