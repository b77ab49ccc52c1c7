/*
 * Keeps a 24 dp trailing spacer and a back label as composable lambdas, each created once in a
 * singleton and reused on every read.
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

internal object CreditsScreenLabels {
  internal val bottomGapItem: @Composable (LazyItemScope.() -> Unit) =
      { Spacer(Modifier.height(24.dp))
      }

  /**
   * The RowScope receiver fits a Material button's content slot.
   */
  internal val backLabel: @Composable (RowScope.() -> Unit) =
      { Text("← Back")
      }
}
