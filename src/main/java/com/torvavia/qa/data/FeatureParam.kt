package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/** A parameter of a feature (name + example value + description). */
@Serializable
data class FeatureParam(
    val name: String = "",
    val example: String = "",
    val description: String = "",
)
