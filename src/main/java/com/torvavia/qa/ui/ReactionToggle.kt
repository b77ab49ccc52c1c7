/*
 * Renders the celebration settings as a card with two labelled switches, one for the on-screen
 * effects and one for their sound. Each switch shows the value read from Fx during composition and
 * writes changes straight back through Fx's setter.
 */
package com.torvavia.qa.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.torvavia.qa.ui.theme.QaColors

/** The celebration settings card: on-screen effects and their sound, kept by [Fx]. */
@Composable
fun ReactionToggle() {
    QaCard {
        // The switch displays what Fx.enabled() returns, not local state, so it moves only once Fx
        // reports the new value on recomposition.
        ToggleRow("🎉 Celebrations", "Cheer on passes, catches and finished runs", Fx.enabled()) { Fx.setEnabled(it) }
        ToggleRow("🔊 Celebration sound", "Play a short tone with each celebration", Fx.soundOn()) { Fx.setSoundOn(it) }
    }
}

/**
 * Lays out a title and a muted subtitle on the left and a switch on the right.
 */
@Composable
private fun ToggleRow(title: String, subtitle: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically) {
        // The weight lets long text wrap and keeps the switch pinned to the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = QaColors.muted, fontSize = 12.sp)
        }
        // The switch only reports taps through onChange; whether it appears flipped depends on the
        // caller passing the new value back in as on.
        Switch(checked = on, onCheckedChange = onChange)
    }
}
