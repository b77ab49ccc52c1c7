/*
 * Holds fixed composable content for the chat screen: RowScope lambdas are label content for
 * buttons or rows, and LazyItemScope lambdas are fixed items for lazy lists. Each value is built
 * once when the object initialises, so every caller gets the same lambda instance on every
 * recomposition.
 */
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
public object ChatScreenLabels {
  internal val backLabel: @Composable RowScope.() -> Unit = {
    Text("\u2190 Back")
  }

  /**
   * Drawn at 18 sp, the same size as attachLabel.
   */
  internal val botBadge: @Composable RowScope.() -> Unit = {
    Text("\ud83e\udd16", fontSize = 18.sp)
  }

  /**
   * This is the same glyph as the next two lambdas but tinted QaColors.bad. Each style gets its
   * own instance because each lambda fixes its own colour and size.
   */
  internal val unpinLabel: @Composable RowScope.() -> Unit = {
    Text("\u2715", color = QaColors.bad, fontSize = 11.sp)
  }

  /**
   * Uses the same escape as unpinLabel and removeAttachmentLabel, in the default colour, and one
   * sp larger than removeAttachmentLabel.
   */
  internal val cancelReplyLabel: @Composable RowScope.() -> Unit = {
    Text("\u2715", fontSize = 12.sp)
  }

  internal val removeAttachmentLabel: @Composable RowScope.() -> Unit = {
    Text("\u2715", fontSize = 11.sp)
  }

  /**
   * Fills the item's width so the centred text sits in the middle of the list, with 20 dp of
   * padding on every side.
   */
  internal val emptyMessagesItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "No messages yet \u2014 say hello \ud83d\udc4b",
        modifier = Modifier.fillMaxWidth().padding(20.dp),
        color = QaColors.muted,
        textAlign = TextAlign.Center)
  }

  /**
   * Adds only 2 dp of height and sets no width.
   */
  internal val topGapItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(2.dp))
  }

  /**
   * Has the same 24 dp height as trackerBottomGapItem but is a separate instance, so changing one
   * leaves the other list unchanged.
   */
  internal val bottomGapItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
  }

  /**
   * Muted like emptyMessagesItem, but has no fill or centring, so the text sits at the start of
   * its item.
   */
  internal val noTestersItem: @Composable LazyItemScope.() -> Unit = {
    Text("No testers tracked yet.", color = QaColors.muted)
  }

  internal val trackerBottomGapItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
  }

  internal val callLabel: @Composable RowScope.() -> Unit = {
    Text("\ud83d\udcde Call")
  }

  internal val attachLabel: @Composable RowScope.() -> Unit = {
    Text("\ud83d\udcce", fontSize = 18.sp)
  }

  /**
   * Same 13 sp size as replyLabel.
   */
  internal val reactLabel: @Composable RowScope.() -> Unit = {
    Text("\ud83d\ude0a", fontSize = 13.sp)
  }

  internal val replyLabel: @Composable RowScope.() -> Unit = {
    Text("\u21a9", fontSize = 13.sp)
  }

  /**
   * Uses the default text style, with no size or colour override.
   */
  internal val sendLabel: @Composable RowScope.() -> Unit = {
    Text("Send")
  }
}
