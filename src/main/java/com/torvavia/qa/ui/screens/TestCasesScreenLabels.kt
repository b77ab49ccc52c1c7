/*
 * Holds the fixed composable content for the test-cases screen's buttons, search field label and
 * list footer, each kept as one stored lambda and reused wherever it is passed.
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

internal object TestCasesScreenLabels {
    /**
     * The RowScope receiver matches a Material3 button's content slot, so this can be passed
     * directly as button content.
     */
    internal val newCaseLabel: @Composable RowScope.() -> Unit = {
        Text("＋ New case")
    }

    internal val searchFieldLabel: @Composable () -> Unit = {
        Text("Search test cases")
    }

    internal val applyFiltersLabel: @Composable RowScope.() -> Unit = {
        Text("Apply search / filters")
    }

    /**
     * The LazyItemScope receiver lets this be passed straight as a lazy-list item body, adding 24
     * dp of space after the last entry.
     */
    internal val bottomGapItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

}
