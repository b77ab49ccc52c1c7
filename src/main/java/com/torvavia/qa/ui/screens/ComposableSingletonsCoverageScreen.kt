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

/**
 * Slot contents that capture no state, kept as single shared instances. Both headings render bold,
 * and the two spacers give 6.dp and 24.dp gaps between list items.
 */
internal object ComposableSingletonsCoverageScreen {
  internal val `lambda$_1081452874`: @Composable() (LazyItemScope.() -> Unit) =
      { Text("Least-covered apps", fontWeight = FontWeight.Bold)
      }

  internal val `lambda$1635143995`: @Composable() (LazyItemScope.() -> Unit) =
      { Text("Reports", fontWeight = FontWeight.Bold)
      }

  internal val `lambda$1703492597`: @Composable() (LazyItemScope.() -> Unit) =
      { Spacer(Modifier.height(6.dp))
      }

  internal val `lambda$428568951`: @Composable() (LazyItemScope.() -> Unit) =
      { Spacer(Modifier.height(24.dp))
      }

  internal val `lambda$1842402980`: @Composable() (RowScope.() -> Unit) =
      { Text("← Back")
      }
}
