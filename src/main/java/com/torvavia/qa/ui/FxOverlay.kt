/*
 * Shows the current celebration from Fx as a full-screen overlay and then hands it back to Fx to
 * clear. Each burst is keyed by its nonce, so a new nonce rebuilds the particles, restarts the 0→1
 * animation and relaunches the clearing timer. While the animation runs, the particles fly outward
 * from the centre and fade. The headline, emoji, blurb and counters stay centred on top of them.
 */
package com.torvavia.qa.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.torvavia.qa.ui.theme.QaColors
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.delay

/**
 * A single celebration particle.
 */
private class FxParticle(
    val ang: Float,
    val dist: Float,
    val size: Float,
    val color: Color,
)

/** Draws [Fx.current] over the content: headline, emoji, blurb and particles, then clears it. */
@Composable
fun FxOverlay() {
    /**
     * Nothing is composed while Fx holds no burst, so the overlay costs nothing between
     * celebrations.
     */
    val burst = Fx.current ?: return
    /**
     * Particles are made once per nonce: angle 0..2π, distance 0.4..1.0 of the final radius, and
     * radius 6..14 px, with one of the four theme colours picked at random.
     */
    val parts = remember(burst.nonce) {
        val colors = listOf(QaColors.accent, QaColors.ok, QaColors.warn, QaColors.bad)
        List(burst.particles) {
            FxParticle((Math.random() * 2 * Math.PI).toFloat(), 0.4f + Math.random().toFloat() * 0.6f,
                6f + Math.random().toFloat() * 8f, colors.random())
        }
    }
    val t = remember(burst.nonce) { Animatable(0f) }
    /**
     * The burst stays for 2000 ms in all: 1200 ms of flight, then 800 ms of hold before clearing.
     */
    LaunchedEffect(burst.nonce) {
        t.animateTo(1f, tween(1200))
        delay(800)
        // The clear call gets the nonce this effect started for, not whatever burst is current by
        // then.
        Fx.clear(burst.nonce)
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // r grows to half the shorter side, so on a 1080×1920 canvas a particle at distance
            // 0.5 ends 270 px from the centre, with alpha falling from 1 to 0.3.
            val r = size.minDimension / 2 * t.value
            parts.forEach { p ->
                drawCircle(p.color.copy(alpha = 1f - t.value * 0.7f), p.size,
                    center + Offset(cos(p.ang) * p.dist * r, sin(p.ang) * p.dist * r))
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(burst.emoji, fontSize = 48.sp)
            Text(burst.label, fontSize = 30.sp, fontWeight = FontWeight.Bold, color = QaColors.accent)
            if (burst.blurb.isNotBlank()) Text(burst.blurb, fontSize = 14.sp)
            // The counter line appears only when either count is positive.
            if (burst.today > 0 || burst.streak > 0)
                Text("today ${burst.today} · streak ${burst.streak}", color = QaColors.muted, fontSize = 12.sp)
        }
    }
}
