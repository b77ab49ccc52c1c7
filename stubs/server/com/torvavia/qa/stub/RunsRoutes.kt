package com.torvavia.qa.stub

// Stand-in backend (see StubServer.kt): guided suites, the runs list, the admin run review, and — for
// the run report — the signed-off case's review approve/reject and the run's HTML report document.

import com.torvavia.qa.data.NoteReq
import com.torvavia.qa.data.RunReviewReq
import com.torvavia.qa.data.SuitesResp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

/** The run as a small HTML document: header, then one row per step with verdict, note and evidence. */
private fun RunRec.html(db: Store): String = buildString {
    append("<!doctype html><html><head><meta charset=\"utf-8\"><title>Run #$id</title></head><body>")
    append("<h1>Run #$id — ${esc(suiteName)}</h1><p>${esc(app)} · ${esc(tester)} · $status")
    if (adminStatus.isNotEmpty()) append(" · ${esc(adminStatus)} by ${esc(adminBy)}")
    db.tc(reviewId)?.let { append(" · ${it.tc_no} ${it.status}") }
    append("</p><table><tr><th>#</th><th>Step</th><th>Verdict</th><th>Note</th><th>Evidence</th></tr>")
    steps.forEachIndexed { i, s ->
        val res = s.result
        val verdict = when { res == null -> "untested"; s.remark -> "pass (remark)"; else -> res.status }
        append("<tr><td>${i + 1}</td><td>${esc(s.title)}</td><td>$verdict</td><td>${esc(res?.note ?: "")}</td><td>")
        refs(res?.evidence ?: "").forEach { append("<a href=\"${esc(it)}\">${esc(it.substringAfterLast('/'))}</a> ") }
        append("</td></tr>")
    }
    append("</table></body></html>")
}

fun StubServer.runsRoutes() {
    get("api/suites") { requireUser(); SuitesResp(db.suites.toList()) }
    // Newest first; each entry is the run's JSON, which carries the summary keys (answered, total_steps, fails).
    get("api/runs") { requireUser(); buildJsonObject { put("runs", JsonArray(db.runs.reversed().map { it.json(db) })) } }
    post("api/runs/{id}/review") {
        val u = requireAdmin()
        val r = db.run(int("id"))
        if (r.status == "in_progress") fail(409, "The run is still in progress.")
        val req = body(RunReviewReq.serializer())
        when (req.action) {
            "approve" -> r.adminStatus = "approved"
            "dismiss" -> r.adminStatus = "dismissed"
            // Back to the tester: the run is open again and its steps can be answered anew.
            "reopen" -> { r.adminStatus = "reopened"; r.status = "in_progress"; r.notes = req.note; r.finishedMs = 0; r.finishedAt = "" }
            else -> fail(400, "Unknown action ${req.action}")
        }
        r.adminBy = u.email
        r.json(db)
    }
    delete("api/runs/{id}") { requireAdmin(); db.runs.remove(db.run(int("id"))); null }
    post("api/features/reviews/{rid}/approve") {
        val u = requireAdmin()
        val rv = db.review(int("rid"))
        if (rv.status != "signed_off") fail(400, "Only a signed-off review can be approved or rejected.")
        val req = body(NoteReq.serializer())
        db.reviews[db.reviews.indexOf(rv)] =
            if (req.reject) rv.copy(status = "reopened", reopened_by = u.email, reopened_at = now(), reopen_note = req.note)
            else rv.copy(status = "approved", approved_by = u.email, approved_at = now(), approval_note = req.note)
        null
    }
}
