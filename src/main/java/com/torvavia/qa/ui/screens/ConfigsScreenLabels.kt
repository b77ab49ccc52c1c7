/*
 * Holds fixed button labels and a trailing list spacer as composable lambdas, each created once
 * when the object is initialized, so every read returns the same instance.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Spacer

internal object ConfigsScreenLabels {
  /**
   * The RowScope receiver matches a Material button's content slot, so these labels can be passed
   * straight to one.
   */
  internal val backLabel: @Composable (RowScope.() -> Unit) =
      { Text("← Back")
      }

  internal val deleteLabel: @Composable (RowScope.() -> Unit) =
      { Text("Delete")
      }

  /**
   * The LazyItemScope receiver lets this go directly into a lazy list item.
   */
  internal val bottomGapItem: @Composable (LazyItemScope.() -> Unit) =
      { Spacer(Modifier.height(24.dp))
      }

  internal val saveLabel: @Composable (RowScope.() -> Unit) =
      { Text("Save")
      }

  internal val cancelLabel: @Composable (RowScope.() -> Unit) =
      { Text("Cancel")
      }
}
