/*
 * Records presence pings and turns them into per-day activity: the consecutive pings of one user
 * on one IST day form gaps, counted as active when the earlier ping was visible and the gap is at
 * most five minutes, and as idle otherwise. For example, visible pings at 10:00 and 10:03 followed
 * by one at 10:20 give 3 active and 17 idle minutes. The review summary and My Work both go by
 * each case's latest review. The queue lists reopened sign-offs first, then assigned, unskipped
 * cases whose latest review is missing, pending or rejected, and my-work/next offers the head of
 * that queue.
 */
package com.torvavia.qa.stub

// Stand-in backend (see StubServer.kt) for the home screen and the start: the reviews summary, the
// presence pings and the activity computed from them (me, all testers), and My Work with its next
// case for the coach.

import com.torvavia.qa.data.ActivityMe
import com.torvavia.qa.data.Day
import com.torvavia.qa.data.MeCounts
import com.torvavia.qa.data.MyWorkCounts
import com.torvavia.qa.data.MyWorkItem
import com.torvavia.qa.data.MyWorkResp
import com.torvavia.qa.data.ReopenedRow
import com.torvavia.qa.data.Review
import com.torvavia.qa.data.ReviewsSummary
import com.torvavia.qa.data.TeamActivity
import com.torvavia.qa.data.TeamDay
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** One presence ping (api/activity/where). */
class Ping(val email: String, val view: String, val visible: Boolean, val ms: Long)

/** The pings received since the last reset. */
class PresenceState { val pings = java.util.concurrent.CopyOnWriteArrayList<Ping>() }

/** Days are counted in IST, as the app's dashboard does. */
private val IST = ZoneId.of("Asia/Kolkata")
private fun dayOf(ms: Long) = Instant.ofEpochMilli(ms).atZone(IST).toLocalDate().toString()

/** A ping gap longer than this counts as idle. */
private const val IDLE_GAP_MS = 5 * 60_000L

/** Active/idle minutes of one user's pings on one day: visible time between pings is work, the rest idle. */
private fun activityDay(email: String, day: String, pings: List<Ping>): Day {
    val mine = pings.filter { it.email.equals(email, true) && dayOf(it.ms) == day }
    var active = 0L; var idle = 0L
    mine.zipWithNext { a, b ->
        val gap = b.ms - a.ms
        if (a.visible && gap <= IDLE_GAP_MS) active += gap else idle += gap
    }
    val last = mine.lastOrNull()
    return Day(day, active / 60_000.0, idle / 60_000.0, if (last?.visible == true) 1 else 0,
        last?.let { "${if (it.visible) "on" else "left"} ${it.view}" } ?: "")
}

private fun Review.row(db: Store) = ReopenedRow(id, feature_id, db.features.firstOrNull { it.id == feature_id }?.name ?: "",
    db.features.firstOrNull { it.id == feature_id }?.app ?: "", reopen_note, reopened_by, reopened_at,
    approved_by, approved_at, signoff_by)

/** The latest review of each case, or null when it has none. */
private fun Store.latestReview(fid: Int) = reviews.lastOrNull { it.feature_id == fid }

/** A tester's queue: reopened sign-offs to retest, then assigned cases not yet signed off. */
private fun Store.myWork(email: String): List<MyWorkItem> {
    val retest = reviews.filter { it.status == "reopened" && it.signoff_by.equals(email, true) }.mapNotNull { r ->
        features.firstOrNull { it.id == r.feature_id }?.let {
            MyWorkItem(it.id, tcNo(it.id), it.name, it.app, it.priority, r.status, "retest", null,
                r.reopen_note, r.reopened_by, r.reopened_at)
        }
    }
    val assigned = features.filter { f ->
        f.assignee.equals(email, true) && f.skipped == 0 && retest.none { it.feature_id == f.id } &&
            latestReview(f.id)?.status.let { it == null || it == "pending" || it == "rejected" }
    }.map { MyWorkItem(it.id, tcNo(it.id), it.name, it.app, it.priority, latestReview(it.id)?.status ?: "pending", "assigned") }
    return retest + assigned
}

fun StubServer.homeRoutes() {
    get("api/reviews/summary") {
        val me = requireUser().email
        val mine = db.reviews.filter { it.signoff_by.equals(me, true) }
        val totals = db.features.groupingBy { db.latestReview(it.id)?.status ?: "pending" }.eachCount()
        ReviewsSummary(
            totals = totals,
            me = MeCounts(
                completed = mine.count { it.status != "pending" },
                approved = mine.count { it.status == "approved" },
                awaiting_approval = mine.count { it.status == "signed_off" },
                reopened = mine.count { it.status == "reopened" },
                rejected = mine.count { it.status == "rejected" },
            ),
            reopened = mine.filter { it.status == "reopened" }.map { it.row(db) },
            my_approved = mine.filter { it.status == "approved" }.map { it.row(db) },
        )
    }
    post("api/activity/where") {
        val u = requireUser()
        val view = field("view").ifBlank { fail(400, "Missing view") }
        state { PresenceState() }.pings += Ping(u.email, view, field("visible") != "false", System.currentTimeMillis())
        null
    }
    get("api/activity/me") {
        val u = requireUser()
        val pings = state { PresenceState() }.pings
        val today = LocalDate.now(IST)
        val days = (0L..6L).map { today.minusDays(it).toString() }
            .filter { d -> pings.any { it.email.equals(u.email, true) && dayOf(it.ms) == d } }
            .map { activityDay(u.email, it, pings) }
        ActivityMe(u.who(), days, activityDay(u.email, today.toString(), pings))
    }
    get("api/activity") {
        requireAdmin()
        val pings = state { PresenceState() }.pings
        TeamActivity(pings.map { it.email.lowercase() to dayOf(it.ms) }.distinct().sortedByDescending { it.second }
            .mapNotNull { (email, day) ->
                val u = db.user(email) ?: return@mapNotNull null
                val d = activityDay(email, day, pings)
                TeamDay(u.email, day, u.name, u.org, d.active_min, d.idle_min, d.punched_in, d.finitetime_status)
            })
    }
    get("api/my-work") {
        val u = requireUser()
        val email = q("tester").takeIf { it.isNotBlank() && u.role == "admin" } ?: u.email
        val items = db.myWork(email)
        MyWorkResp(items, MyWorkCounts(items.count { it.reason == "retest" }, items.count { it.reason != "retest" }), email)
    }
    get("api/my-work/next") {
        val u = requireUser()
        val items = db.myWork(u.email)
        val next = items.firstOrNull()
        val retest = items.count { it.reason == "retest" }
        val today = now().take(10)
        val done = db.reviews.count { it.signoff_by.equals(u.email, true) && it.signoff_at.startsWith(today) }
        buildJsonObject {
            if (next == null) put("next", JsonNull) else put("next", buildJsonObject {
                put("feature_id", next.feature_id); put("tc_no", next.tc_no); put("name", next.name)
                put("app", next.app); put("reason", next.reason)
            })
            put("counts", buildJsonObject { put("retest", retest); put("assigned", items.size - retest) })
            put("done_today", done)
            put("message", if (items.isEmpty()) "Your queue is empty." else "${items.size} case(s) in your queue.")
            put("cheer", if (done > 0) "$done signed off today" else "")
        }
    }
}
