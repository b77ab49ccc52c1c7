/*
 * Registers admin, review and tool routes on StubServer; each handler reads or changes the shared
 * Store (db) or the lazily created AdminState and PresenceState reached through state { }. Work
 * listings start from workReviews: reviews with a signoff inside the last days (compared as date
 * text, with an empty time counting as recent), newest first, each joined to the last run linked
 * to it. Bulk approve changes only signed_off reviews and lists the rest as failed. Verify approve
 * runs gateReason on each review, approving clean work and reopening the rest with the reason.
 * Settings posts overwrite only keys already present.
 */
package com.torvavia.qa.stub

// Stand-in backend (see StubServer.kt): the admin area — tester work review (list with filters,
// per-tester summary, bulk approve, the verify gate), code changes (list, sign off, approve), the
// fleet health sweep, the idle alerts (from the presence pings), the diagnostic tools (probe, DNS,
// TLS: real lookups, allowed against this machine only), the integration settings, and the testers
// list. Work items are the store's reviews
// with their runs; code changes and settings are kept here.

import com.torvavia.qa.data.Change
import com.torvavia.qa.data.ChangesResp
import com.torvavia.qa.data.NoteReq
import com.torvavia.qa.data.Review
import com.torvavia.qa.data.SweepApp
import com.torvavia.qa.data.SweepResp
import com.torvavia.qa.data.Tester
import com.torvavia.qa.data.TestersResp
import com.torvavia.qa.data.TwBulkApproveReq
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class AdminState {
    val changes = mutableListOf(
        Change(1, "torvavia/shop", "a1b2c3d", "main", "dev@torvavia.test", "2026-12-14 10:00:00", "Faster checkout",
            "Caches the cart total.", "feature", 3, 42, 7),
        Change(2, "torvavia/wallet", "d4e5f6a", "main", "dev@torvavia.test", "2026-12-15 11:00:00", "Fix avatar upload",
            "Uploads keep the original resolution.", "fix", 1, 5, 2, status = "signed_off", signoff_by = Seed.TESTER,
            signoff_note = "Checked on Android"),
        Change(3, "torvavia/admin", "0a9b8c7", "main", "dev@torvavia.test", "2026-12-10 09:00:00", "Typo on invite page",
            "", "fix", 1, 1, 1, status = "approved", signoff_by = Seed.TESTER, approved_by = Seed.ADMIN),
    )
    val settings = linkedMapOf(
        "finitetime_url" to "", "finitetime_api_key" to "", "tracking_enabled" to "1",
        "github_pat" to "", "github_owner" to "", "repo_scan_enabled" to "1", "repo_scan_minutes" to "15",
        "idle_autopunch_minutes" to "30", "idle_alert_minutes" to "90",
    )
}

private fun recent(ts: String, days: Int) = ts.isEmpty() || ts.take(10) >= LocalDate.now().minusDays(days.toLong()).toString()
private fun Store.runOf(r: Review) = runs.lastOrNull { it.signedOffReviewId == r.id || it.reviewId == r.id }

/** Reviews that carry executed work (a run was signed off), newest first. */
private fun Store.workReviews(days: Int, tester: String = "", status: String = "") = reviews
    .filter { it.signoff_by.isNotEmpty() && recent(it.signoff_at, days) }
    .filter { tester.isEmpty() || it.signoff_by.equals(tester, true) }
    .filter { status.isEmpty() || it.status == status }
    .sortedByDescending { it.signoff_at }

private fun Store.workItem(r: Review): JsonObject {
    val f = features.firstOrNull { it.id == r.feature_id }
    val run = runOf(r)
    return buildJsonObject {
        put("id", r.id); put("feature_id", r.feature_id); put("tc_no", tcNo(r.feature_id))
        put("name", f?.name ?: ""); put("app", f?.app ?: ""); put("priority", f?.priority ?: "")
        put("status", r.status); put("run_id", run?.id ?: 0); put("tester", r.signoff_by)
        put("signoff_by", r.signoff_by); put("signoff_at", r.signoff_at); put("signoff_note", r.signoff_note)
        put("signoff_evidence", enc(r.signoff_evidence))
        put("approved_by", r.approved_by); put("approved_at", r.approved_at); put("approval_note", r.approval_note)
        put("duration_min", run?.let { (it.finishedMs - it.startedMs) / 60000.0 } ?: 0.0)
        put("steps", JsonArray(run?.steps.orEmpty().map { s ->
            buildJsonObject {
                put("title", s.title)
                put("result", buildJsonObject {
                    put("status", s.result?.status ?: ""); put("note", s.result?.note ?: ""); put("evidence", s.result?.evidence ?: "")
                })
            }
        }))
    }
}

/** Why the gate bounces a signed-off review, or null when its work is clean. */
private fun Store.gateReason(r: Review): String? {
    val run = runOf(r) ?: return "no run recorded"
    if (run.steps.any { it.result == null }) return "not every step was answered"
    if (run.steps.any { it.result?.status in listOf("fail", "skip") && it.result?.note.isNullOrBlank() })
        return "a failed or skipped step has no note"
    if (run.steps.any { it.result?.status == "fail" && it.result?.evidence.isNullOrBlank() })
        return "a failed step has no evidence"
    return null
}

private fun Store.setReview(id: Int, f: (Review) -> Review) {
    val i = reviews.indexOfFirst { it.id == id }
    if (i >= 0) reviews[i] = f(reviews[i])
}

// Only names of this machine, checked by text so that no outside name is ever looked up here.
private fun isLoopback(host: String) = host in listOf("127.0.0.1", "localhost", "::1", "[::1]")

/** Today's idle figures of one user from the presence pings: a gap over five minutes, or time away, is idle. */
private fun idleOf(email: String, pings: List<Ping>): JsonObject? {
    val today = LocalDate.now(ZoneId.of("Asia/Kolkata"))
    val mine = pings.filter { it.email.equals(email, true) && Instant.ofEpochMilli(it.ms).atZone(ZoneId.of("Asia/Kolkata")).toLocalDate() == today }
    if (mine.isEmpty()) return null
    val gaps = (mine.zipWithNext { a, b -> if (!a.visible || b.ms - a.ms > 5 * 60_000L) b.ms - a.ms else 0L } +
        (System.currentTimeMillis() - mine.last().ms).takeIf { !mine.last().visible }.let { listOfNotNull(it) }).filter { it > 0 }
    return buildJsonObject {
        put("email", email); put("name", "")
        put("idle_min", gaps.sum() / 60_000.0); put("longest_idle_min", (gaps.maxOrNull() ?: 0L) / 60_000.0)
        put("idle_events", gaps.size); put("punched_in", mine.last().visible)
        put("continuous_idle_min", if (mine.last().visible) 0.0 else (System.currentTimeMillis() - mine.last().ms) / 60_000.0)
    }
}

fun StubServer.adminRoutes() {
    get("api/activity/alerts") {
        requireAdmin()
        val limit = state { AdminState() }.settings["idle_alert_minutes"]?.toDoubleOrNull() ?: 90.0
        val pings = state { PresenceState() }.pings
        val rows = pings.map { it.email.lowercase() }.distinct().mapNotNull { e ->
            idleOf(e, pings)?.takeIf { (it["idle_min"] as JsonPrimitive).content.toDouble() >= limit }
                ?.let { JsonObject(it + ("name" to JsonPrimitive(db.user(e)?.name ?: e))) }
        }
        buildJsonObject { put("alerts", JsonArray(rows)); put("threshold_min", limit) }
    }
    get("api/tester-work/summary") {
        requireAdmin()
        val days = q("days").toIntOrNull() ?: 30
        val byTester = db.workReviews(days).groupBy { it.signoff_by.lowercase() }
        buildJsonObject {
            put("testers", JsonArray(byTester.map { (email, rs) ->
                val runs = rs.mapNotNull { db.runOf(it) }
                val steps = runs.flatMap { it.steps }
                buildJsonObject {
                    put("email", email); put("name", db.user(email)?.name ?: email)
                    put("runs", runs.size); put("cases_executed", rs.map { it.feature_id }.distinct().size)
                    put("signed_off", rs.count { it.status == "signed_off" }); put("approved", rs.count { it.status == "approved" })
                    put("rejected", rs.count { it.status == "rejected" })
                    put("pass_rate_pct", if (runs.isEmpty()) 0.0 else runs.count { r -> r.steps.none { it.result?.status == "fail" } } * 100.0 / runs.size)
                    put("avg_minutes", if (runs.isEmpty()) 0.0 else runs.sumOf { it.finishedMs - it.startedMs } / 60000.0 / runs.size)
                    put("evidence_pct", if (steps.isEmpty()) 0.0 else steps.count { !it.result?.evidence.isNullOrBlank() } * 100.0 / steps.size)
                    put("active_min", runs.sumOf { it.finishedMs - it.startedMs } / 60000.0)
                    put("last_active", rs.maxOf { it.signoff_at })
                }
            }))
        }
    }
    get("api/tester-work") {
        requireAdmin()
        val items = db.workReviews(q("days").toIntOrNull() ?: 30, q("tester"), q("status")).map { db.workItem(it) }
        buildJsonObject { put("items", JsonArray(items)); put("total", items.size) }
    }
    post("api/tester-work/bulk-approve") {
        val u = requireAdmin()
        val req = body(TwBulkApproveReq.serializer())
        if (req.review_ids.isEmpty()) fail(400, "No reviews selected")
        val ok = mutableListOf<Int>(); val failed = mutableListOf<JsonObject>()
        req.review_ids.forEach { id ->
            val r = db.reviews.firstOrNull { it.id == id }
            val why = when {
                r == null -> "no such review"
                r.status != "signed_off" -> "not signed off (${r.status})"
                else -> null
            }
            if (why != null) failed += buildJsonObject { put("review_id", id); put("error", why) }
            else { db.setReview(id) { it.copy(status = "approved", approved_by = u.email, approved_at = now(), approval_note = req.note) }; ok += id }
        }
        buildJsonObject {
            put("approved", enc(ok)); put("failed", JsonArray(failed)); put("approved_count", ok.size); put("failed_count", failed.size)
        }
    }
    post("api/tester-work/verify-approve") {
        val u = requireAdmin()
        val ids = (body["review_ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.intOrNull }
        val all = field("all") == "true"
        if (ids.isNullOrEmpty() && !all) fail(400, "Give review_ids or all")
        val todo = if (!ids.isNullOrEmpty()) ids.mapNotNull { id -> db.reviews.firstOrNull { it.id == id } }.filter { it.status == "signed_off" }
            else db.workReviews(field("days").toIntOrNull() ?: 30, field("tester"), "signed_off")
        val ok = mutableListOf<Int>(); val bounced = mutableListOf<JsonObject>()
        todo.forEach { r ->
            val why = db.gateReason(r)
            if (why == null) {
                db.setReview(r.id) { it.copy(status = "approved", approved_by = u.email, approved_at = now(), approval_note = "Verified by the gate") }
                ok += r.id
            } else {
                db.setReview(r.id) { it.copy(status = "reopened", reopened_by = u.email, reopened_at = now(), reopen_note = "Gate: $why") }
                bounced += buildJsonObject { put("id", r.id); put("reason", why) }
            }
        }
        buildJsonObject {
            put("approved", enc(ok)); put("reassigned", JsonArray(bounced))
            put("approved_count", ok.size); put("reassigned_count", bounced.size)
        }
    }
    get("api/code/changes") {
        requireUser()
        val st = q("status")
        val all = state { AdminState() }.changes
        val list = all.filter { st.isEmpty() || it.status == st }.sortedByDescending { it.committed_at }
            .take(q("limit").toIntOrNull() ?: 100)
        ChangesResp(list, all.groupingBy { it.status }.eachCount())
    }
    post("api/code/changes/{id}/signoff") {
        val u = requireUser()
        val list = state { AdminState() }.changes
        val i = list.indexOfFirst { it.id == int("id") }.takeIf { it >= 0 } ?: fail(404, "No such change")
        if (list[i].status !in listOf("pending", "rejected")) fail(409, "Already ${list[i].status}")
        list[i] = list[i].copy(status = "signed_off", signoff_by = u.email, signoff_note = body(NoteReq.serializer()).note)
        enc(list[i])
    }
    post("api/code/changes/{id}/approve") {
        val u = requireAdmin()
        val list = state { AdminState() }.changes
        val i = list.indexOfFirst { it.id == int("id") }.takeIf { it >= 0 } ?: fail(404, "No such change")
        if (list[i].status != "signed_off") fail(409, "Sign off before approving")
        val req = body(NoteReq.serializer())
        list[i] = list[i].copy(status = if (req.reject) "rejected" else "approved", approved_by = u.email, approval_note = req.note)
        enc(list[i])
    }
    post("api/health/sweep") {
        requireAdmin()
        // An app is down while it has an open critical or high bug; the version is the released build.
        val results = db.apps.map { a ->
            val t0 = System.nanoTime()
            val blockers = db.issues.count { it.app == a.id && it.status in listOf("open", "in_progress") && it.severity in listOf("critical", "high") }
            val ms = ((System.nanoTime() - t0) / 1_000_000).toInt()
            if (blockers > 0) SweepApp(a.id, a.name, a.url, "down", ms, 503, db.androidVersion, "$blockers open high-severity bug(s)")
            else SweepApp(a.id, a.name, a.url, "up", ms, 200, db.androidVersion)
        }
        SweepResp(now(), results.size, results.count { it.status == "up" }, results)
    }
    post("api/tools/probe") {
        requireUser()
        val url = field("url").trim()
        val uri = runCatching { URI(url) }.getOrNull()
        if (uri?.scheme != "http" || !isLoopback(uri.host ?: "")) fail(400, "Only http URLs on this machine can be probed")
        val t0 = System.nanoTime()
        buildJsonObject {
            put("url", url)
            try {
                val c = uri.toURL().openConnection() as HttpURLConnection
                c.connectTimeout = 3000; c.readTimeout = 3000
                put("status", c.responseCode); put("final_url", c.url.toString()); c.disconnect()
            } catch (e: Exception) { put("error", e.toString()) }
            put("latency_ms", (System.nanoTime() - t0) / 1_000_000)
        }
    }
    post("api/tools/dns") {
        requireUser()
        val host = field("host").trim().ifEmpty { fail(400, "Give a host") }
        buildJsonObject {
            put("host", host)
            try { put("ips", enc(InetAddress.getAllByName(host).map { it.hostAddress })) }
            catch (e: Exception) { put("ips", JsonArray(emptyList())); put("error", e.toString()) }
        }
    }
    post("api/tools/tls") {
        requireUser()
        val host = field("host").trim()
        val name = host.substringBefore(':'); val port = host.substringAfter(':', "443").toIntOrNull() ?: 443
        if (!isLoopback(name)) fail(400, "Only this machine can be checked")
        buildJsonObject {
            put("host", host)
            try {
                (SSLSocketFactory.getDefault().createSocket(name, port) as SSLSocket).use { s ->
                    s.soTimeout = 3000; s.startHandshake()
                    val cert = s.session.peerCertificates.first() as java.security.cert.X509Certificate
                    put("ok", true); put("issuer", cert.issuerX500Principal.name); put("expires", cert.notAfter.toString())
                    put("days_left", (cert.notAfter.time - System.currentTimeMillis()) / 86_400_000)
                }
            } catch (e: Exception) { put("ok", false); put("error", e.toString()) }
        }
    }
    get("api/settings") {
        requireAdmin()
        val s = state { AdminState() }.settings
        buildJsonObject {
            s.forEach { (k, v) -> put(k, v) }
            put("finitetime_internal_wired", System.getenv("FINITE_QA_INTERNAL_KEY") != null)
        }
    }
    post("api/settings") {
        requireAdmin()
        val s = state { AdminState() }.settings
        body.forEach { (k, v) -> if (k in s) s[k] = (v as? JsonPrimitive)?.content ?: v.toString() }
        buildJsonObject { put("ok", true); s.forEach { (k, v) -> put(k, v) } }
    }
}
