package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * The numbers shown with a [Reaction].
 */
@Serializable
data class ReactionStat(
    val today: Int = 0,
    val streak: Int = 0,
    val sec: Int = 0,
)
