/*
 * Builds the tester dashboard. One produceState coroutine fetches the catalog, the review summary,
 * the tester's own activity, the work queue and, for admins only, team activity, one after
 * another. Any failed or null response becomes an empty default, so the screen still renders. The
 * results are stored together as one DashData, and a single LazyColumn renders stat tiles and
 * read-only cards from them. ApprovedCard and ReopenedCard each draw one ReopenedRow with the same
 * header and whenShort timestamp trimming. itemsByIndex turns a list into one lazy item per
 * element.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvavia.qa.data.ActivityMe
import com.torvavia.qa.data.MyWorkResp
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.ReopenedRow
import com.torvavia.qa.data.ReviewsSummary
import com.torvavia.qa.data.TeamDay
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.data.fmtMin
import com.torvavia.qa.ui.Loading
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.StatTile
import com.torvavia.qa.ui.theme.QaColors

/**
 * These are ordered pairs of a totals key and its display label. The list order sets the row order
 * in the admin fleet card. A key missing from summary.totals is shown as 0 rather than skipped.
 */
private val FLEET_LABELS = listOf(
    "pending" to "untested", "reopened" to "re-opened", "signed_off" to "awaiting approval",
    "approved" to "approved", "rejected" to "rejected",
)

/**
 * All four fetch results are grouped here so the screen goes from Loading to full content in one
 * state update, never partly filled.
 */
private data class DashData(
    val rs: ReviewsSummary,
    val act: ActivityMe,
    val team: List<TeamDay>,
    val work: MyWorkResp
)

@Composable
fun DashboardScreen(me: WhoAmI, onTeamActivity: () -> Unit = {}) {
    // Dashboard for the tester: personal stats, team presence (admin),
    // FiniteTime presence, ⚠ reopened tests (with "why it came back"), and the
    // admin-approved tests — all read-only, no actions.
    // Keyed on me.role, so every fetch reruns when the role changes; until the first run finishes
    // the value stays null and only Loading() shows.
    val d by produceState<DashData?>(null, me.role) {
        // app names for the approved/reopened cards
        runCatching { Net.api.catalog().body() }.getOrNull()?.groups
            ?.forEach { g -> g.apps.forEach { a -> registerAppName(a.id, a.name) } }
        // Each call is wrapped in runCatching, so a thrown exception and a null body both fall
        // back to a default-constructed object. One failing endpoint therefore only blanks its own
        // section, and nothing is retried.
        val rs = runCatching { Net.api.reviewsSummary().body() }.getOrNull() ?: ReviewsSummary()
        val act = runCatching { Net.api.activityMe().body() }.getOrNull() ?: ActivityMe()
        // my-work feed for the queue counts
        val work = runCatching { Net.api.myWork().body() }.getOrNull() ?: MyWorkResp()
        // team breakdown (all testers) — admin only
        val team = if (me.isAdmin) runCatching { Net.api.activityAll().body()?.days }.getOrNull() ?: emptyList()
                   else emptyList()
        // The fetches run one after another, so the first content appears only after the last of
        // them returns. Because the catalog loop runs before this assignment, every
        // registerAppName call has already happened when the cards first render.
        value = DashData(rs, act, team, work)
    }
    // Returning early while the state is still null stops the LazyColumn from being built with no
    // data.
    val data = d ?: run { Loading(); return }
    // today is the tester's own current-day record. It feeds the time tiles and the FiniteTime
    // card, and it marks the matching row in the per-day list.
    val summary = data.rs; val a = data.act; val team = data.team; val today = a.today

    LazyColumn(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Text("Welcome ${me.name.ifEmpty { me.email }}", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(if (me.isAdmin) "Admin" else "Testing Engineer", color = QaColors.muted, fontSize = 12.sp)
        }

        // ── primary counts ─
        // retest + assigned from the my-work queue.
        item {
            // Each count is the larger of the server counter and a count over the items list. For
            // example, counts.retest = 2 with three items whose reason is "retest" gives 3. If
            // items is empty, the server counters are used as they are.
            val retest = maxOf(data.work.counts.retest, data.work.items.count { it.reason == "retest" })
            // Every item whose reason is not exactly "retest", including an empty reason, is
            // counted as assigned.
            val assigned = maxOf(data.work.counts.assigned, data.work.items.count { it.reason != "retest" })
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The queue tile shows the sum, for example 3 retest + 4 assigned shows "7". The
                // other two tiles come from the review summary, not the work feed.
                StatTile("${retest + assigned}", "my queue (retest + assigned)", color = QaColors.warn,
                    modifier = Modifier.weight(1f))
                StatTile("${summary.me.awaiting_approval}", "awaiting admin approval",
                    modifier = Modifier.weight(1f))
                StatTile("${summary.me.approved}", "approved · closed", color = QaColors.ok,
                    modifier = Modifier.weight(1f))
            }
        }
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                StatTile("${summary.me.completed}", "tasks completed (my sign-offs)",
                    modifier = Modifier.weight(1f))
                StatTile("${summary.me.reopened}", "my re-opened (retest)", color = QaColors.warn,
                    modifier = Modifier.weight(1f))
                StatTile("${summary.me.rejected}", "rejected", color = QaColors.bad,
                    modifier = Modifier.weight(1f))
            }
        }
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Minute values pass through fmtMin for display. The idle label states a 9–6
                // window, but this screen does no filtering of its own.
                StatTile(fmtMin(today.active_min), "working today", color = QaColors.ok,
                    modifier = Modifier.weight(1f))
                StatTile(fmtMin(today.idle_min), "idle today (9–6)", color = QaColors.muted,
                    modifier = Modifier.weight(1f))
            }
        }

        // FiniteTime presence indicator
        item {
            QaCard {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("⏱ FiniteTime:", fontWeight = FontWeight.SemiBold)
                    // Only punched_in == 1 counts as clocked in. A 0, or any other value, shows
                    // "clocked out" with the "skip" style.
                    Pill(if (today.punched_in == 1) "clocked in" else "clocked out",
                        if (today.punched_in == 1) "pass" else "skip")
                }
                // The status line is added only for a non-empty string, so a default ActivityMe
                // shows just the pill.
                if (today.finitetime_status.isNotEmpty()) {
                    Text(today.finitetime_status, color = QaColors.muted, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 4.dp))
                }
            }
        }

        // ✔ admin-approved — read-only
        item { Text("✔ Approved — yours, admin-accepted", fontWeight = FontWeight.Bold) }
        // An empty list is replaced by a single placeholder item, so the section header is never
        // left with nothing under it.
        if (summary.my_approved.isEmpty()) {
            item { Text("Nothing approved yet.", color = QaColors.muted) }
        } else {
            // Each approved row becomes its own lazy item through itemsByIndex.
            itemsByIndex(summary.my_approved, approvedRowCard)
        }

        // ⚠ reopened — read-only, with "why it came back"
        item { Text("⚠ Reopened — admin sent these back for retest", fontWeight = FontWeight.Bold) }
        if (summary.reopened.isEmpty()) {
            item { Text("Nothing reopened 🎉", color = QaColors.muted) }
        } else {
            itemsByIndex(summary.reopened, reopenedRowCard)
        }

        // Fleet breakdown (all testers) — admin only.
        if (me.isAdmin && summary.totals.isNotEmpty()) {
            item { Text("All testers · current untested / … breakdown", fontWeight = FontWeight.Bold) }
            item {
                QaCard {
                    // The rows follow FLEET_LABELS order, not the key order of the totals map.
                    FLEET_LABELS.forEach { (key, label) ->
                        val n = summary.totals[key] ?: 0
                        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp),
                            horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(label, color = QaColors.muted, fontSize = 13.sp)
                            Text("$n", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                        }
                    }
                }
            }
        }

        // Who works at — the TEAM breakdown (admin only): today's per-tester
        // work/idle + in/out. Tap → full team tracking.
        if (me.isAdmin) {
            item {
                Text("Who works at — the team, pure ground truth (all testers)", fontWeight = FontWeight.Bold)
            }
            item {
                QaCard {
                    // Only entries whose day string equals istToday() exactly are kept. A
                    // different date format or a different day therefore leads to the "No tester
                    // activity" placeholder.
                    val todayTeam = team.filter { it.day == istToday() }
                    if (todayTeam.isEmpty()) {
                        Text("No tester activity yet today.", color = QaColors.muted)
                    } else {
                        // sortedWith returns a new list, so team itself keeps its fetched order.
                        todayTeam.sortedWith(ActiveMinDescending()).forEach { t ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically) {
                                Text(t.name.ifEmpty { t.email }, fontWeight = FontWeight.SemiBold,
                                    fontSize = 13.sp, modifier = Modifier.weight(1f))
                                Text("work ${fmtMin(t.active_min)} · idle ${fmtMin(t.idle_min)}",
                                    color = QaColors.muted, fontSize = 12.sp)
                                Spacer(Modifier.padding(horizontal = 3.dp))
                                // As with the tester's own card, only punched_in == 1 shows "in".
                                Pill(if (t.punched_in == 1) "in" else "out",
                                    if (t.punched_in == 1) "pass" else "skip")
                            }
                        }
                    }
                    // The button appears whether or not anyone is listed. With the default
                    // onTeamActivity it does nothing.
                    TextButton(onClick = onTeamActivity) { Text("Full team tracking →") }
                }
            }
        }

        // Your own per-day time tracking (read-only view)
        item { Text("Your time tracking — ground truth", fontWeight = FontWeight.Bold) }
        item {
            QaCard {
                // Days are listed in the order the server returned them, with no sorting here.
                if (a.days.isEmpty()) Text("No activity yet.", color = QaColors.muted)
                else a.days.forEach { dd ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp),
                        horizontalArrangement = Arrangement.SpaceBetween) {
                        // A row is tagged "(today)" when its day string equals today.day.
                        Text("${dd.day}${if (dd.day == today.day) "  (today)" else ""}", fontSize = 13.sp)
                        Text("work ${fmtMin(dd.active_min)} · idle ${fmtMin(dd.idle_min)}",
                            color = QaColors.muted, fontSize = 13.sp)
                    }
                }
                Text("Per day — resets each IST morning, never cumulative.", color = QaColors.muted,
                    fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
            }
        }
        item { Text("Web-only: sign-off/approve/reject, notes & uploads, publish — same accounts & data.",
            color = QaColors.muted, fontSize = 12.sp) }
        item(content = spacer)
    }
}

/**
 * Approved rows share the ReopenedRow type. This card reads only the approved_by and approved_at
 * fields, and it has no note block.
 */
@Composable
internal fun ApprovedCard(row: ReopenedRow) {
    QaCard {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // "%04d" pads to at least four digits: 7 becomes TC-0007, while 12345 stays TC-12345.
            Text("TC-${"%04d".format(row.feature_id)}", color = QaColors.accent,
                fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Pill("✔ approved", "approved")
        }
        Text(row.feature_name, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp))
        // The app line appears only when row.app is non-empty. It shows the appName lookup of that
        // id.
        if (row.app.isNotEmpty()) Text(appName(row.app), color = QaColors.muted, fontSize = 12.sp,
            modifier = Modifier.padding(top = 2.dp))
        val by = row.approved_by; val at = whenShort(row.approved_at)
        // The attribution line shows if either part exists. An empty approver becomes "admin", so
        // by = "" with a timestamp gives "🛡 admin · <time>". When both are empty, the line is
        // omitted.
        if (by.isNotEmpty() || at.isNotEmpty()) {
            Text("🛡 ${by.ifEmpty { "admin" }}${if (at.isNotEmpty()) " · $at" else ""}",
                color = QaColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

@Composable
internal fun ReopenedCard(row: ReopenedRow) {
    QaCard {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("TC-${"%04d".format(row.feature_id)}", color = QaColors.accent,
                fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Pill("retest", "warn")
        }
        Text(row.feature_name, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp))
        if (row.app.isNotEmpty()) Text(appName(row.app), color = QaColors.muted, fontSize = 12.sp,
            modifier = Modifier.padding(top = 2.dp))
        // isNotBlank hides a note made only of whitespace. The app line above, by contrast, only
        // checks isNotEmpty.
        if (row.reopen_note.isNotBlank()) {
            Column(
                Modifier.fillMaxWidth().padding(top = 8.dp)
                    .background(QaColors.warn.copy(alpha = 0.10f), RoundedCornerShape(8.dp))
                    .border(1.dp, QaColors.warn.copy(alpha = 0.55f), RoundedCornerShape(8.dp))
                    .padding(10.dp)
            ) {
                Text("↩ Why it came back — read before re-running", color = QaColors.warn,
                    fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(row.reopen_note, fontSize = 12.5.sp, lineHeight = 18.sp,
                    modifier = Modifier.padding(top = 4.dp))
            }
        }
        // This follows the same attribution rule as ApprovedCard, but uses the reopen fields and
        // an em-dash prefix.
        val by = row.reopened_by; val at = whenShort(row.reopened_at)
        if (by.isNotEmpty() || at.isNotEmpty()) {
            Text("— ${by.ifEmpty { "admin" }}${if (at.isNotEmpty()) " · $at" else ""}",
                color = QaColors.muted, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
        }
    }
}

// One lazy item per list element, rendered by index.
private fun <T> LazyListScope.itemsByIndex(list: List<T>, block: @Composable (T) -> Unit) {
    // The items use the index with no stable key. If rows are inserted or removed, item state
    // follows positions, not rows.
    items(list.size) { i -> block(list[i]) }
}

/**
 * A blank input gives "". Otherwise the first 16 characters are kept, and every 'T' in them
 * becomes a space, so "YYYY-MM-DDTHH:MM:SS" becomes "YYYY-MM-DD HH:MM". Shorter strings are kept
 * whole.
 */
private fun whenShort(s: String) = if (s.isBlank()) "" else s.take(16).replace('T', ' ')
