/*
 * Holds the dashboard screen's fixed composable content as shared lambda instances, so each is
 * built once and the same object is passed on every recomposition. RowScope lambdas fill
 * row-scoped slots, LazyItemScope ones serve as lazy-list items, and the parameterless ones emit
 * bare text.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object DashboardsScreenLabels {
    
    internal val backLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "← Back"
        )
    }
    
    /**
     * Two Texts are emitted with no wrapping layout, so the caller's layout decides how the title
     * and the muted 12sp hint are arranged.
     */
    internal val defaultOverviewText: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "Overview"
            , fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold
        )
        androidx.compose.material3.Text(
            text = "No saved dashboards — tap for the default overview"
            , color = com.torvavia.qa.ui.theme.QaColors.muted
            , fontSize = 12.sp)
    }
    
    /**
     * Each use adds only a fixed 24dp gap; the item scope is ignored.
     */
    internal val listBottomGapItem: @Composable LazyItemScope.() -> Unit = {
            androidx.compose.foundation.layout.Spacer(
                androidx.compose.ui.Modifier.height(24.dp)
            )
        }
    
    internal val dashboardsBackLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "← Dashboards"
        )
    }
    
    /**
     * Shown in muted 12sp text without naming which widget was not supported.
     */
    internal val unsupportedWidgetText: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "Unsupported widget on mobile"
            , color = com.torvavia.qa.ui.theme.QaColors.muted
            , fontSize = 12.sp)
    }
    
    internal val widgetsBottomGapItem: @Composable LazyItemScope.() -> Unit = {
            androidx.compose.foundation.layout.Spacer(
                androidx.compose.ui.Modifier.height(24.dp)
            )
        }
}
