/*
 * Renders one milestone inside a QaCard, forwarding the milestone, current user, coroutine scope
 * and list state unchanged to the row content.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Milestone
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.ui.QaCard
import kotlinx.coroutines.CoroutineScope

/** One milestone card of the milestones list. */
@Composable
internal fun MilestoneItem(
    m: Milestone,
    me: WhoAmI,
    scope: CoroutineScope,
    state: MutableState<List<Milestone>?>,
) {
    QaCard {
        // The state passed down holds the whole nullable milestone list, not a single item.
        MilestoneRowContent(m, me, scope, state)
    }
}
