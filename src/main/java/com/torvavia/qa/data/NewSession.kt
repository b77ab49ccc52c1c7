/*
 * Serializable session payload where app is required and charter defaults to an empty string.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class NewSession(
    val app: String,
    val charter: String = ""
)
