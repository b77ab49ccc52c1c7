package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/** A feature together with its reviews. */
@Serializable
data class FeatureDetail(val feature: Feature, val reviews: List<Review> = emptyList())
