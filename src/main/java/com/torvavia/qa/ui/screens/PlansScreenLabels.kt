/*
 * Keeps fixed composable lambdas for the plans screen's prompt, button labels and list spacer as
 * object fields, so each is created once and every caller reuses the same instance. The receiver
 * type shows where each one fits: RowScope lambdas are button content, the plain one takes no
 * receiver, and the LazyItemScope one is a lazy list item.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torvavia.qa.ui.theme.QaColors

/** Stateless composable contents shared by the plans screen. */
internal object PlansScreenLabels {
  @JvmField val reopenPlanText: @Composable () -> Unit = {
    Text("Re-open this plan?")
  }

  @JvmField val reopenTextButton: @Composable RowScope.() -> Unit = {
    Text("↩ Reopen")
  }

  @JvmField val cancelTextButton: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  @JvmField val newButton: @Composable RowScope.() -> Unit = {
    Text("＋ New")
  }

  @JvmField val closePlanButton: @Composable RowScope.() -> Unit = {
    Text("\uD83C\uDFC1 Close plan (all approved)")
  }

  @JvmField val reopenOutlinedButton: @Composable RowScope.() -> Unit = {
    Text("↩ Reopen")
  }

  /**
   * Uses the theme's bad color, unlike the other labels, which keep the default text color.
   */
  @JvmField val deleteTextButton: @Composable RowScope.() -> Unit = {
    Text(
      text = "Delete",
      color = QaColors.bad,
    )
  }

  /**
   * Emits 24 dp of blank height as its own lazy list item.
   */
  @JvmField val spacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
  }
}
