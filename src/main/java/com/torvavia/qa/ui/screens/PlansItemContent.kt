/*
 * Draws one entry of a lazy plans list. Content derives a done flag and an edit flag from the plan
 * and the current user, then wraps PlanCardContent in a clickable QaCard. The shared mutable
 * states go down unchanged, so the card's actions can update the screen's list, counters, category
 * and reopen prompt.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.torvavia.qa.data.Plan
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.ui.QaCard
import kotlinx.coroutines.CoroutineScope

/** Renders one plan card of the plans list; the card opens the plan when clicked. */
class PlansItemContent(
    private val items: List<Plan>,
    private val me: WhoAmI,
    private val onOpen: (Int) -> Unit,
    private val scope: CoroutineScope,
    private val appNames: MutableState<Map<String, String>>,
    private val category: MutableState<String>,
    private val plans: MutableState<List<Plan>?>,
    private val activeCount: MutableState<Int>,
    private val completedCount: MutableState<Int>,
    private val confirmReopen: MutableState<Plan?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val plan = items[index]
        // Either signal marks the plan done, so status "open" with completed true still counts as
        // done.
        val isDone = plan.status == "done" || plan.completed
        // Admins may edit any plan; others only unassigned plans or their own.
        val canEdit = me.isAdmin || plan.assignee.isEmpty() || plan.assignee == me.email
        // Keyed on onOpen and plan, the click handler is reused across recompositions until either
        // one changes.
        QaCard(Modifier.clickable(onClick = remember(onOpen, plan) { OpenPlanClick(onOpen, plan) })) {
            PlanCardContent(
                plan, isDone, canEdit, scope,
                me,
                appNames,
                category,
                plans,
                activeCount,
                completedCount,
                confirmReopen,
            )
        }
    }
}
