/*
 * Serializable app entry of four strings, each defaulting to empty when missing.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class CatApp(
    val id: String = "",
    val name: String = "",
    val url: String = "",
    val host: String = ""
)
