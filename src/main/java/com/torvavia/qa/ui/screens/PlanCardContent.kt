/*
 * Renders the body of one plan card: a status pill and title, a summary line, app and platform
 * chips, three count tiles, a timeline row picked by the plan's state, and action buttons gated by
 * `closed`, `canAct` and admin rights. The app chips read the shared `appNames` holder. The
 * complete, start and delete click handlers receive the scope and the `category`, `plans` and both
 * counter holders. The reopen handler receives only the plan and `confirmReopen`. Button labels
 * come from the `RowScope` helpers at the end.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavia.qa.data.Plan
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.data.completedOrDerived
import com.torvavia.qa.data.pendingOrDerived
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.StatTile
import com.torvavia.qa.ui.theme.QaColors
import kotlinx.coroutines.CoroutineScope

/**
 * Body of one plan card. The MutableState holders are shared with the
 * screen, so the complete, start and admin actions can update the plan list, the category and both
 * counters in place.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PlanCardContent(
    plan: Plan,
    closed: Boolean,
    canAct: Boolean,
    scope: CoroutineScope,
    me: WhoAmI,
    appNames: MutableState<Map<String, String>>,
    category: MutableState<String>,
    plans: MutableState<List<Plan>?>,
    activeCount: MutableState<Int>,
    completedCount: MutableState<Int>,
    confirmReopen: MutableState<Plan?>,
) {
    run {
        // Title row (status pill + title).
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only the exact status "open" gets the "warn" tone; any other value, including an
            // empty one, is shown as "pass".
            Pill(plan.status, if (plan.status == "open") "warn" else "pass")
            Text(plan.title, fontWeight = FontWeight.SemiBold)
        }

        // Meta line — case count, coverage, approval state.
        val metaLine = (
            "${plan.member_count} case(s) · coverage ${plan.progress.coverage_pct}% · " +
                "${plan.progress.approved} approved · ${plan.progress.awaiting_approval} awaiting · " +
                "${plan.progress.failed} failing · ${plan.progress.to_test} to test"
            )
        // All six numbers come straight from the plan and its progress. For example, 12 members at
        // 50% coverage read "12 case(s) · coverage 50% · …", with no rounding or pluralising here.
        Text(
            metaLine,
            color = QaColors.muted,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 4.dp),
        )

        // APPS line — the apps the plan covers, shown as chips.
        Text(
            "APPS",
            color = QaColors.muted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 8.dp),
        )
        // The chips take the `appNames` holder itself, not a snapshot of its map.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.padding(top = 3.dp),
        ) { PlanAppPills(plan, appNames) }

        // TEST ON line — the run targets of the plan.
        Text(
            "TEST ON",
            color = QaColors.muted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 8.dp),
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.padding(top = 3.dp),
        ) { PlanPlatformPills(plan) }

        // Three-tile totals row (Total / Completed / Pending).
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
        ) {
            // Every tile gets weight 1f, so the three tiles split the row width evenly whatever
            // their text length.
            StatTile(plan.progress.total.toString(), "Total", modifier = Modifier.weight(1f))
            StatTile(plan.progress.completedOrDerived.toString(),
                label = "✅ Completed",
                color = QaColors.ok,
                modifier = Modifier.weight(1f),
            )
            StatTile(plan.progress.pendingOrDerived.toString(),
                label = "⏳ Pending",
                color = QaColors.warn,
                modifier = Modifier.weight(1f),
            )
        }

        // Timeline / closed-meta row.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(top = 4.dp),
        ) {
            // `closed` comes from the caller, not from `plan.status`, so the pill colour and this
            // row can disagree if the two differ.
            if (closed) {
                // An empty `closed_by` drops the " · by …" suffix completely rather than showing a
                // blank name.
                val who = if (plan.closed_by.isNotEmpty()) " · by ${plan.closed_by}" else ""
                // Prefer `closed_at_human`; raw `closed_at` only as fallback.
                val stamp = when {
                    // If both stamps are set, only the human one is shown. With both empty, the
                    // text is just "🏁 closed" plus the `who` suffix.
                    plan.closed_at_human.isNotEmpty() -> " ${plan.closed_at_human}"
                    plan.closed_at.isNotEmpty() -> " ${plan.closed_at}"
                    else -> ""
                }
                Text("🏁 closed$stamp$who", color = QaColors.muted, fontSize = 12.sp)
            } else if (plan.started && plan.deadline_human.isNotEmpty()) {
                // Overdue plans switch the deadline pill from "accent" to "fail". This branch
                // needs both `started` and a non-empty `deadline_human`.
                Pill("⏱ due ${plan.deadline_human}", if (plan.overdue) "fail" else "accent")
            } else {
                // Reached by open plans that are not started, and also by started plans with an
                // empty `deadline_human`. In both cases the estimate is shown instead of a due
                // date.
                Text("⏱ est ${plan.est_human}", color = QaColors.muted, fontSize = 12.sp)
            }
        }

        // Complete the plan once it is complete or ready to complete.
        if ((plan.complete || plan.ready_to_complete) && !closed && canAct) {
            // The handler is rebuilt only when `scope` or `plan` changes by equality. The state
            // holders are not keys, so a new holder passed with the same plan keeps the old
            // handler.
            val completeAction = remember(scope, plan) {
                ClosePlanClick(scope, plan, category, plans, activeCount, completedCount)
            }
            Button(
                onClick = completeAction,
                modifier = Modifier.padding(top = 6.dp),
            ) {
                CompleteLabel()
            }
        }

        // Admin: reopen a closed plan, going through the confirmReopen state.
        if (closed && me.isAdmin) {
            // Keyed on `plan` alone; a different `confirmReopen` holder with the same plan reuses
            // the handler built earlier.
            val reopenAction = remember(plan) { ConfirmReopenClick(plan, confirmReopen) }
            OutlinedButton(
                onClick = reopenAction,
                modifier = Modifier.padding(top = 6.dp),
            ) {
                ReopenLabel()
            }
        }

        // Start button for not-yet-started plans.
        if (!plan.started && !closed && canAct) {
            // The conditions here do not exclude the complete button above, so a plan that is
            // complete but not started, and is still open, shows both buttons.
            val startAction = remember(scope, plan) {
                PlanStartAction(scope, plan, category, plans, activeCount, completedCount)
            }
            OutlinedButton(
                onClick = startAction,
                modifier = Modifier.padding(top = 6.dp),
            ) {
                // This is the only label that depends on the plan, so it is built from
                // `PlanStartLabel(plan)` on each composition.
                StartLabel(plan)
            }
        }

        // Admin-only action on this plan.
        if (me.isAdmin) {
            // Shown for admins whether or not the plan is closed, and without checking `canAct`.
            val deleteAction = remember(scope, plan) {
                DeletePlanClick(scope, plan, category, plans, activeCount, completedCount)
            }
            TextButton(onClick = deleteAction) {
                DeletePlanLabel()
            }
        }
    }
}

/**
 * Each label runs in the button's `RowScope`, which is passed on to the shared label builders as
 * `this`.
 */
@Composable private fun RowScope.CompleteLabel() = PlansScreenLabels.closePlanButton(this)
@Composable private fun RowScope.ReopenLabel() = PlansScreenLabels.reopenOutlinedButton(this)
@Composable private fun RowScope.StartLabel(plan: Plan) = with(PlanStartLabel(plan)) { Content() }
@Composable private fun RowScope.DeletePlanLabel() = PlansScreenLabels.deleteTextButton(this)
