/*
 * Supplies composable slots for reuse: a lambda that draws nothing, a 24 dp lazy list spacer and
 * two button labels. Each is built once with the object and returned unchanged by its getter. The
 * label lambdas run with a RowScope receiver, as a Material3 Button content slot provides. The
 * spacer runs as a LazyItemScope item.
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

internal object NotificationsScreenLabels {
    // Empty composable content.
    private var emptyContent: @Composable (() -> Unit) =
        @Composable {
        }

    /**
     * Same 24 dp height as the spacer in MyWorkScreenLabels, so lists using either end with equal
     * blank space.
     */
    private var bottomGapItem: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            Spacer(modifier = Modifier.height(24.dp))
        }

    private var markAllReadLabel: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text("Mark all read")
        }

    private var backLabel: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text("← Back")
        }
    internal fun getEmptyContent(): @Composable (() -> Unit) {
        return emptyContent
    }
    internal fun getBottomGapItem(): @Composable (LazyItemScope.() -> Unit) {
        return bottomGapItem
    }

    internal fun getBackLabel(): @Composable (RowScope.() -> Unit) {
        return backLabel
    }

    internal fun getMarkAllReadLabel(): @Composable (RowScope.() -> Unit) {
        return markAllReadLabel
    }
}
