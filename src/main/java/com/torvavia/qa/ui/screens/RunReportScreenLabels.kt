/*
 * Keeps fixed RowScope button labels for the run report screen as object fields, so each lambda is
 * created once and reused by every caller.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Stateless button contents shared by the run report screen. */
internal object RunReportScreenLabels {
  @JvmField val runsTextButton: @Composable RowScope.() -> Unit = {
    Text("← Runs")
  }

  @JvmField val rejectButton: @Composable RowScope.() -> Unit = {
    Text("Reject")
  }

  @JvmField val approveButton: @Composable RowScope.() -> Unit = {
    Text("✔ Approve")
  }

  /**
   * Shows the same label as the plans screen's reopen button but is a separate instance.
   */
  @JvmField val reopenOutlinedButton: @Composable RowScope.() -> Unit = {
    Text("↩ Reopen")
  }

  @JvmField val dismissButton: @Composable RowScope.() -> Unit = {
    Text("Dismiss")
  }
}
