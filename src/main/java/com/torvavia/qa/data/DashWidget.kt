package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * One widget on [Dashboard.widgets].
 */
@Serializable
data class DashWidget(
    val id: String = "",
    val type: String = "",
    val title: String = "",
    val metric: String = "",
    val source: String = "",
    val app: String = "",
    val size: String = "",
)
