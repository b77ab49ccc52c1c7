/*
 * Serializable run metadata in which every property has a default, so kotlinx decoding accepts
 * missing keys, and dataset_row falls back to -1.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class RunMeta(
    val steps            : List<RunStepMeta> = emptyList(),
    val dataset_name     : String = "",
    val dataset_row      : Int    = -1,
    val gherkin          : String = "",
    val test_type        : String = ""
)
