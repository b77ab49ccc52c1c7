/*
 * Keeps the fleet screen's fixed composable content as shared lambda instances created once, so
 * recomposition reuses the same objects: a "← Back" label for a row-scoped slot and a 24dp spacer
 * used as a lazy-list item.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal object FleetScreenLabels {
    
    internal val backLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "← Back"
        )
    }
    
    /**
     * The LazyItemScope receiver is ignored, so the gap is the same wherever the item sits in the
     * list.
     */
    internal val bottomGapItem: @Composable LazyItemScope.() -> Unit = {
            androidx.compose.foundation.layout.Spacer(
                androidx.compose.ui.Modifier.height(24.dp)
            )
        }
}
