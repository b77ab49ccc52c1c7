package com.torvavia.qa.ui

/**
 * A celebratory burst.
 *
 * @property tier     celebration key
 * @property label    short headline
 * @property emoji    glyph for the burst
 * @property blurb    supporting line
 * @property today    today's run count
 * @property streak   current streak
 * @property particles  number of particles to render
 * @property nonce    distinguishes otherwise equal bursts
 */
data class FxBurst(
    val tier: String,
    val label: String,
    val emoji: String,
    val blurb: String,
    val today: Int,
    val streak: Int,
    val particles: Int,
    val nonce: Long,
)
