/*
 * Holds the composable lambdas used as button labels and as a trailing list spacer, created once
 * when the object is first accessed and handed out through getters. Each getter returns the same
 * stored lambda on every call. The label lambdas need a RowScope receiver, which a Material3
 * Button content slot supplies. The spacer needs a LazyItemScope receiver, which a lazy list item
 * supplies.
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

internal object MyWorkScreenLabels {
    /**
     * The lambdas are private and only read through the getters below, so outside code cannot swap
     * them.
     */
    private var refreshLabel: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text("↻ Refresh")
        }

    private var runLabel: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text("▶ Run")
        }

    /**
     * Emitted as a lazy list item, this leaves 24 dp of blank space after the item before it.
     */
    private var bottomGapItem: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            Spacer(modifier = Modifier.height(24.dp))
        }

    private var backLabel: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text("← Back")
        }
    internal fun getRefreshLabel(): @Composable (RowScope.() -> Unit) {
        return refreshLabel
    }
    internal fun getRunLabel(): @Composable (RowScope.() -> Unit) {
        return runLabel
    }
    internal fun getBottomGapItem(): @Composable (LazyItemScope.() -> Unit) {
        return bottomGapItem
    }

    internal fun getBackLabel(): @Composable (RowScope.() -> Unit) {
        return backLabel
    }
}
