/*
 * Shows one baseline from a fixed list as a card inside a lazy list item, handing the shared
 * branch, diff and merge selection states to BaselineCardContent.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.torvavia.qa.data.Baseline
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.ui.QaCard

class BaselineItemContent(
    private val items: List<Baseline>,
    private val me: WhoAmI,
    private val branchOf: MutableState<Baseline?>,
    private val diffOf: MutableState<Baseline?>,
    private val mergeOf: MutableState<Baseline?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index must lie within items.
        val b = items[index]
        QaCard {
            BaselineCardContent(b, me, branchOf, diffOf, mergeOf)
        }
    }
}
