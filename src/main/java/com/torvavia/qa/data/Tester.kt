/*
 * Serializable tester record; empty-string defaults let decoding skip absent fields.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class Tester(
    val email: String = "",
    val name: String = "",
    val source: String = "",
)
