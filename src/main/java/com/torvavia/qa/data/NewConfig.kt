/*
 * Serializable record; decoded input may omit any field except name, which then defaults to empty.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class NewConfig(
    val name: String,
    val browser: String = "",
    val os: String = "",
    val device: String = "",
    val viewport: String = "",
    val notes: String = ""
)
