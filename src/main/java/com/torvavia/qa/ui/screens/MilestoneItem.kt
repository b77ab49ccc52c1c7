package com.torvavia.qa.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Milestone
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.ui.QaCard
import kotlinx.coroutines.CoroutineScope

/**
 * Private, so only composables declared in this file can call this item.
 */
@Composable
private fun MilestoneItem(
    m: Milestone,
    me: WhoAmI?,
    scope: CoroutineScope,
    state: MutableState<List<Milestone>>,
) {
    QaCard {
    }
}
