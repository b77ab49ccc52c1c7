package com.torvavia.qa.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Test data. Cells are arbitrary JSON values. */
@Serializable
data class Dataset(
    val id: Int = 0,
    val name: String = "",
    val columns: List<String> = emptyList(),
    val rows: List<JsonObject> = emptyList(),
)
