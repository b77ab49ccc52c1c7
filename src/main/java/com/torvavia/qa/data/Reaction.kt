package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * A reaction made of a [tier], a one-line [blurb] and its [stat] numbers.
 */
@Serializable
data class Reaction(
    val tier: String = "good",
    val blurb: String = "",
    val stat: ReactionStat = ReactionStat(),
)
