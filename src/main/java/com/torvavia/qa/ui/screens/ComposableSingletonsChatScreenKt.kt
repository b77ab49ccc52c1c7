package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvavia.qa.ui.theme.QaColors

// Shared, state-free composable lambdas used by the chat screen.
public object ComposableSingletonsChatScreenKt {
  /**
   * Kept as a single val, so recompositions reuse the same lambda instance. This works because it
   * captures no state.
   */
  internal val lambda598637745: @Composable RowScope.() -> Unit = {
    Text("\u2190 Back")
  }

  internal val lambda941677915: @Composable RowScope.() -> Unit = {
    Text("\ud83e\udd16", fontSize = 18.sp)
  }

  /**
   * This is the same glyph as the next two lambdas but tinted QaColors.bad. Each style gets its
   * own instance because each lambda fixes its own colour and size.
   */
  internal val lambda248418276: @Composable RowScope.() -> Unit = {
    Text("\u2715", color = QaColors.bad, fontSize = 11.sp)
  }

  internal val lambda813843785: @Composable RowScope.() -> Unit = {
    Text("\u2715", fontSize = 12.sp)
  }

  internal val lambda688854874: @Composable RowScope.() -> Unit = {
    Text("\u2715", fontSize = 11.sp)
  }

  /**
   * Placeholder for an empty list. fillMaxWidth is needed so that TextAlign.Center centres the
   * text across the full row, not just within the text's own width.
   */
  internal val lambdaNeg1590980686: @Composable LazyItemScope.() -> Unit = {
    Text(
        "No messages yet \u2014 say hello \ud83d\udc4b",
        modifier = Modifier.fillMaxWidth().padding(20.dp),
        color = QaColors.muted,
        textAlign = TextAlign.Center)
  }

  /**
   * A fixed 2.dp gap emitted as its own lazy-list item.
   */
  internal val lambda312897751: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(2.dp))
  }

  internal val lambdaNeg1646511995: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
  }

  internal val lambda449060108: @Composable LazyItemScope.() -> Unit = {
    Text("No testers tracked yet.", color = QaColors.muted)
  }

  internal val lambda329593095: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
  }

  internal val lambdaNeg1735058470: @Composable RowScope.() -> Unit = {
    Text("\ud83d\udcde Call")
  }

  internal val lambdaNeg466139648: @Composable RowScope.() -> Unit = {
    Text("\ud83d\udcce", fontSize = 18.sp)
  }

  internal val lambdaNeg118118774: @Composable RowScope.() -> Unit = {
    Text("\ud83d\ude0a", fontSize = 13.sp)
  }

  internal val lambda1260316996: @Composable RowScope.() -> Unit = {
    Text("\u21a9", fontSize = 13.sp)
  }

  internal val lambda893949427: @Composable RowScope.() -> Unit = {
    Text("Send")
  }
}
