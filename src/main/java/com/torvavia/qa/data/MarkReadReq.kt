/*
 * Serializable request carrying optional integer ids and an all flag; absent fields decode as null
 * and false.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class MarkReadReq(
    val ids: List<Int>? = null,
    val all: Boolean = false,
)
