/*
 * Renders the tester at a lazy-list index as a TrackerCard, forwarding the captured call-start
 * callback.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.torvavia.qa.data.TrackerTester

/** Stable (captures only [testers] + [onStartCall]) item renderer. */
class TrackerItemRow(
    private val testers: List<TrackerTester>,
    private val onStartCall: (String, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within testers, or the list lookup throws.
        TrackerCard(testers[i], onStartCall)
    }
}
