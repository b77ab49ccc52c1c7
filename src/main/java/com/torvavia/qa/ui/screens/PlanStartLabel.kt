package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.torvavia.qa.data.Plan

/** Label of the Start button, showing the plan's estimated time. */
internal class PlanStartLabel(
    private val plan: Plan,
) {
    /**
     * est_human is inserted as given, with no formatting or fallback when empty.
     */
    @Composable
    fun RowScope.Content() { Text("\u23F1 Start (arm ${plan.est_human} timer)") }
}
