/*
 * Renders one test config as a card in a lazy list: its name, a default pill, a details line,
 * notes, and, for admins, a delete button. The shared coroutine scope and the msg and data states
 * are not read here; they are only handed to DeleteConfigAction, which the button runs on click.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvavia.qa.data.ConfigsResp
import com.torvavia.qa.data.TestConfig
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.theme.QaColors

import kotlinx.coroutines.CoroutineScope

internal class ConfigsItemContent(
  val items: List<TestConfig>,
  val me: WhoAmI,
  val coroutineScope: CoroutineScope,
  val msg: MutableState<String>,
  val data: MutableState<ConfigsResp?>
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int
  ) {
    // index must lie in 0 until items.size, or this throws.
    val c = items[index]
      QaCard {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // An empty name falls back to the id, e.g. "Config #7"; weight(1f) gives the
                    // title the row's spare width, pushing the pill to the end.
                    Text(
                        c.name.ifEmpty { "Config #${c.id}" },
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.SemiBold
                    )
                    if (c.is_default == 1) Pill("default", "accent")
                }
                // Blank fields are dropped, so browser "Chrome" and viewport "1280x720" with blank
                // OS and device give "Browser Chrome · Viewport 1280x720"; if all are blank the
                // line is skipped.
                val parts = listOf(
                    "Browser" to c.browser,
                    "OS" to c.os,
                    "Device" to c.device,
                    "Viewport" to c.viewport
                ).filter { it.second.isNotBlank() }
                if (parts.isNotEmpty()) Text(
                    parts.joinToString(" · ") { "${it.first} ${it.second}" },
                    color = QaColors.muted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 2.dp)
                )
                // Unlike the details, notes are checked with isNotEmpty, so whitespace-only notes
                // still render.
                if (c.notes.isNotEmpty()) Text(
                    c.notes,
                    color = QaColors.muted,
                    fontSize = 12.sp
                )
                if (me.isAdmin) {
                    // Remembered per scope and config, so the same handler survives recompositions
                    // and is rebuilt only when either changes.
                    val run = remember(coroutineScope, c) { DeleteConfigAction(coroutineScope, c, msg, data) }
                    OutlinedButton(onClick = run, colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error), modifier = Modifier.padding(top = 6.dp)) {
                        Text("Delete")
                    }
                }
            }
  }
}
