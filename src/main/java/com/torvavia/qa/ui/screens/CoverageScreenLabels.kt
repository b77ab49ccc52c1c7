/*
 * Supplies two bold section headers, two spacers and a back label as composable lambdas held in a
 * singleton, so callers pass the same instance rather than building a new lambda on each
 * composition.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object CoverageScreenLabels {
  /**
   * The LazyItemScope receiver lets these headers go directly into a lazy list's item content.
   */
  internal val leastCoveredHeaderItem: @Composable (LazyItemScope.() -> Unit) =
      { Text("Least-covered apps", fontWeight = FontWeight.Bold)
      }

  internal val reportsHeaderItem: @Composable (LazyItemScope.() -> Unit) =
      { Text("Reports", fontWeight = FontWeight.Bold)
      }

  /**
   * At 6 dp, this gap is a quarter of the 24 dp bottomGapItem below.
   */
  internal val chartsGapItem: @Composable (LazyItemScope.() -> Unit) =
      { Spacer(Modifier.height(6.dp))
      }

  internal val bottomGapItem: @Composable (LazyItemScope.() -> Unit) =
      { Spacer(Modifier.height(24.dp))
      }

  internal val backLabel: @Composable (RowScope.() -> Unit) =
      { Text("← Back")
      }
}
