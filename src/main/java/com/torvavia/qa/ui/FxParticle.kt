package com.torvavia.qa.ui

import androidx.compose.ui.graphics.Color

/**
 * A single celebration particle.
 */
private class FxParticle(
    val ang: Float,
    val dist: Float,
    val size: Float,
    val color: Color,
)
