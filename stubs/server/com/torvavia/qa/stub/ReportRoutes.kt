package com.torvavia.qa.stub

// Stand-in backend (see StubServer.kt): reports and the personal feeds — notifications (list, mark
// read), coverage and its trend, the burndown / defect-trend / throughput reports, the report
// document, saved dashboards and the tester credits leaderboard. Everything is computed from the
// store (features, runs, reviews, issues, plans); only read flags and dashboards are kept here.

import com.torvavia.qa.data.AppCov
import com.torvavia.qa.data.Coverage
import com.torvavia.qa.data.DashWidget
import com.torvavia.qa.data.Dashboard
import com.torvavia.qa.data.DashboardsResp
import com.torvavia.qa.data.MarkReadReq
import com.torvavia.qa.data.Notification
import com.torvavia.qa.data.NotificationsResp
import com.torvavia.qa.data.Prog
import com.torvavia.qa.data.ReportPoint
import com.torvavia.qa.data.ReportResp
import com.torvavia.qa.data.Review
import com.torvavia.qa.data.RunsPass
import com.torvavia.qa.data.StepResult
import com.torvavia.qa.data.TrendPoint
import com.torvavia.qa.data.TrendResp
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ReportState {
    /** user email → ids of notifications read */
    val read = HashMap<String, MutableSet<Int>>()
    val dashboards = mutableListOf(
        Dashboard(1, "Release health", description = "Coverage and delivery for the release", widgets = listOf(
            DashWidget("w1", "COVERAGE", "Coverage"), DashWidget("w2", "Burndown", "Burndown"),
            DashWidget("w3", "defect_trend", "Defects"), DashWidget("w4", "THROUGHPUT", "Throughput"),
            DashWidget("w5", "heatmap", "Risk heatmap"))),
    )
}

private fun pct(n: Int, of: Int): Double = if (of == 0) 0.0 else Math.round(n * 1000.0 / of) / 10.0
private fun dayOf(ts: String) = ts.take(10)

/** A finished run of [featureId] by [tester], its review in [status] (a stand-in for work done earlier). */
fun Store.finishedRun(featureId: Int, tester: String, status: String = "signed_off", fail: Boolean = false,
                      evidence: Boolean = true, note: Boolean = true): RunRec {
    val f = feature(featureId)
    val rev = Review(nextId(), f.id, status, signoff_by = tester, signoff_at = now(), signoff_note = "Done on staging",
        signoff_evidence = if (evidence) listOf("/uploads/shot_${f.id}.png") else emptyList(),
        approved_by = if (status == "approved") Seed.ADMIN else "", approved_at = if (status == "approved") now() else "",
        reopened_by = if (status == "reopened") Seed.ADMIN else "", reopened_at = if (status == "reopened") now() else "",
        reopen_note = if (status == "reopened") "The last step needs a screenshot" else "")
    reviews += rev
    val r = RunRec(nextId(), tcNo(f.id), f.name, f.app, tester, "production",
        steps = f.test_steps.mapIndexed { i, s ->
            val bad = fail && i == f.test_steps.lastIndex
            StepRec(s.title, s.action, s.expected, StepResult(if (bad) "fail" else "pass",
                if (bad && note) "Button does nothing" else "", if (evidence) "/uploads/shot_${f.id}.png" else ""))
        }.toMutableList(), featureId = f.id, reviewId = rev.id)
    r.status = "completed"; r.finishedMs = System.currentTimeMillis(); r.finishedAt = now(); r.signedOffReviewId = rev.id
    runs += r
    return r
}

private fun RunRec.failed() = steps.any { it.result?.status == "fail" }
private fun Store.doneRuns(upTo: String = "9999") = runs.filter { it.finishedMs > 0 && dayOf(it.finishedAt) <= upTo }

/** Coverage figures of [fs] as of the end of day [upTo]. */
private fun Store.prog(fs: List<Int>, upTo: String = "9999"): Prog {
    val done = doneRuns(upTo)
    val executed = fs.filter { f -> done.any { it.featureId == f } }
    val latest = executed.associateWith { f -> done.last { it.featureId == f } }
    val revs = fs.mapNotNull { f -> reviews.lastOrNull { it.feature_id == f && dayOf(it.signoff_at.ifEmpty { now() }) <= upTo } }
    val approved = revs.count { it.status == "approved" && dayOf(it.approved_at.ifEmpty { now() }) <= upTo }
    val failed = latest.values.count { it.failed() }
    return Prog(total = fs.size, to_test = fs.size - executed.size, awaiting_approval = revs.count { it.status == "signed_off" },
        approved = approved, failed = failed, executed = executed.size, coverage_pct = pct(executed.size, fs.size),
        pass_rate_pct = if (executed.isEmpty()) null else pct(executed.size - failed, executed.size),
        approved_pct = pct(approved, fs.size), completed = executed.size, pending = fs.size - executed.size)
}

fun Store.coverage(): Coverage {
    val done = doneRuns()
    val byApp = apps.map { a ->
        val p = prog(features.filter { it.app == a.id }.map { it.id })
        AppCov(a.id, a.name, p.total, p.executed, p.approved, p.failed, p.to_test, p.coverage_pct, p.pass_rate_pct)
    }.sortedBy { it.coverage_pct }
    val passed = done.count { !it.failed() }
    return Coverage(prog(features.map { it.id }), byApp,
        RunsPass(passed, done.size - passed, if (done.isEmpty()) null else pct(passed, done.size)),
        issues.filter { it.status in listOf("open", "in_progress") }.groupingBy { it.severity }.eachCount())
}

private fun lastDays(n: Int): List<String> = (n - 1 downTo 0).map { LocalDate.now().minusDays(it.toLong()).toString() }

private fun Store.notificationsOf(u: User): List<Notification> = buildList {
    add(Notification(1, "system", "Welcome to QA", "Your notifications appear here.", created_at = "2026-01-01 09:00:00"))
    issues.filter { it.assignee.equals(u.email, true) && it.status in listOf("open", "in_progress") }.forEach {
        add(Notification(1_000_000 + it.id, "assigned", "Bug #${it.id} assigned to you", it.title,
            entity_type = "issue", entity_id = it.id, created_at = it.created_at))
    }
    plans.filter { it.assignee.equals(u.email, true) && it.status != "closed" }.forEach {
        add(Notification(2_000_000 + it.id, "assigned", "Plan assigned: ${it.title}", it.notes,
            entity_type = "plan", entity_id = it.id, created_at = now()))
    }
    reviews.filter { it.signoff_by.equals(u.email, true) && it.status == "reopened" }.forEach {
        add(Notification(3_000_000 + it.id, "retest", "${tcNo(it.feature_id)} needs a retest", "", message = it.reopen_note,
            entity_type = "feature", entity_id = it.feature_id, created_at = it.reopened_at))
    }
    runs.filter { it.tester.equals(u.email, true) && it.adminStatus.isNotEmpty() }.forEach {
        add(Notification(4_000_000 + it.id, "review", "Run #${it.id} ${it.adminStatus}", it.suiteName,
            entity_type = "run", entity_id = it.id, created_at = it.finishedAt))
    }
}

private fun html(title: String, rows: List<List<String>>): String = buildString {
    append("<html><head><meta charset=\"utf-8\"><title>").append(title).append("</title></head><body><h1>")
    append(title).append("</h1><table border=\"1\">")
    rows.forEach { r -> append("<tr>"); r.forEach { append("<td>").append(it.replace("<", "&lt;")).append("</td>") }; append("</tr>") }
    append("</table></body></html>")
}

fun StubServer.reportRoutes() {
    get("api/notifications") {
        val u = requireUser()
        val read = state { ReportState() }.read[u.email].orEmpty()
        val list = db.notificationsOf(u).map { it.copy(read = it.id in read, is_read = it.id in read) }
        NotificationsResp(notifications = list, unread = list.count { it.unread })
    }
    post("api/notifications/read") {
        val u = requireUser()
        val req = body(MarkReadReq.serializer())
        val read = state { ReportState() }.read.getOrPut(u.email) { mutableSetOf() }
        if (req.all) read += db.notificationsOf(u).map { it.id }
        else if (req.ids.isNullOrEmpty()) fail(400, "Give ids or all")
        else read += req.ids!!
        buildJsonObject { put("ok", true); put("unread", db.notificationsOf(u).count { it.id !in read }) }
    }
    get("api/coverage") { requireUser(); db.coverage() }
    get("api/coverage/trend") {
        requireUser()
        val n = q("days").toIntOrNull()?.coerceIn(1, 365) ?: 30
        val ids = db.features.map { it.id }
        TrendResp(lastDays(n).map { d ->
            val p = db.prog(ids, d)
            TrendPoint(d, p.total, p.executed, p.approved, p.awaiting_approval, p.failed, p.to_test, p.coverage_pct, p.pass_rate_pct)
        })
    }
    get("api/reports/burndown") {
        requireUser()
        val ids = db.features.map { it.id }
        val days = lastDays(7)
        val start = db.prog(ids, LocalDate.now().minusDays(7).toString()).to_test.toDouble()
        ReportResp("Burndown", days.mapIndexed { i, d ->
            ReportPoint(day = d, remaining = db.prog(ids, d).to_test.toDouble(), ideal = start * (days.size - 1 - i) / (days.size - 1),
                total = ids.size.toDouble())
        })
    }
    get("api/reports/defect-trend") {
        requireUser()
        ReportResp("Defect trend", lastDays(7).map { d ->
            val upTo = db.issues.filter { dayOf(it.created_at) <= d }
            ReportPoint(day = d, opened = db.issues.count { dayOf(it.created_at) == d }.toDouble(),
                open = upTo.count { it.status in listOf("open", "in_progress") }.toDouble())
        })
    }
    get("api/reports/throughput") {
        requireUser()
        ReportResp("Throughput", lastDays(7).map { d ->
            val done = db.runs.filter { it.finishedMs > 0 && dayOf(it.finishedAt) == d }
            ReportPoint(day = d, executed = done.size.toDouble(), passed = done.count { !it.failed() }.toDouble(),
                failed = done.count { it.failed() }.toDouble())
        })
    }
    get("api/reports/document") {
        requireUser()
        val doc = when (q("type")) {
            "coverage" -> {
                val c = db.coverage()
                html("Coverage report", listOf(listOf("App", "Coverage", "Executed", "Approved", "Failed", "To test")) +
                    c.by_app.map { listOf(it.name, "${it.coverage_pct}%", "${it.executed}/${it.total}", "${it.approved}", "${it.failed}", "${it.to_test}") } +
                    listOf(listOf("All", "${c.overall.coverage_pct}%", "${c.overall.executed}/${c.overall.total}", "${c.overall.approved}",
                        "${c.overall.failed}", "${c.overall.to_test}")))
            }
            "run" -> {
                val r = db.run(q("id").toIntOrNull() ?: 0)
                html("Run #${r.id} — ${r.suiteName}", listOf(listOf("Step", "Verdict", "Note")) +
                    r.steps.map { listOf(it.title, it.result?.status ?: "—", it.result?.note ?: "") })
            }
            else -> fail(404, "Unknown report type ${q("type")}")
        }
        Raw(doc.toByteArray(), "text/html; charset=utf-8")
    }
    get("api/dashboards") { requireUser(); DashboardsResp(dashboards = state { ReportState() }.dashboards.toList()) }
    get("api/dashboards/{id}") {
        requireUser()
        val d = state { ReportState() }.dashboards.firstOrNull { it.id == int("id") } ?: fail(404, "No such dashboard")
        buildJsonObject { put("dashboard", enc(d)) }
    }
    get("api/tester-credits") {
        requireUser()
        // One award per approved case: 10 credits, plus one per evidence file (up to 5).
        val rows = db.reviews.filter { it.status == "approved" && it.signoff_by.isNotEmpty() }
            .groupBy { it.signoff_by.lowercase() }.map { (email, rs) ->
                val total = rs.sumOf { 10 + minOf(it.signoff_evidence.size, 5) }
                buildJsonObject {
                    put("email", email); put("name", db.user(email)?.name ?: email)
                    put("total_credits", total); put("cases_approved", rs.size); put("avg_credits", total.toDouble() / rs.size)
                }
            }.sortedByDescending { (it["total_credits"].toString()).toInt() }
        buildJsonObject { put("leaderboard", JsonArray(rows)) }
    }
}
