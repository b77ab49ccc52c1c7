/*
 * Supplies the fixed composable content for the tester-work screen: button labels, a lazy-list
 * empty-state message and spacer, a note field label and a title, each held as a single val. The
 * receiver type decides which slot each one fits: RowScope for button content, LazyItemScope for
 * lazy-list items, and none for field labels and titles.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torvavia.qa.ui.theme.QaColors

internal object TesterWorkScreenLabels {
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text("← Back")
    }

    /**
     * The muted color and 8 dp top padding set this empty-filter message apart from the list's
     * normal rows.
     */
    internal val noMatchesItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "No executed cases match the filters.",
            color = QaColors.muted,
            modifier = Modifier.padding(top = 8.dp),
        )
    }

    /**
     * Adds a fixed 8 dp gap as its own lazy-list item.
     */
    internal val gapItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    internal val approvalNoteFieldLabel: @Composable () -> Unit = {
        Text("Approval note (optional)")
    }

    internal val verifyTitle: @Composable () -> Unit = {
        Text("🛡 Verify & auto-approve")
    }

    internal val runGateLabel: @Composable RowScope.() -> Unit = {
        Text("Run the gate")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

}
