package com.torvavia.qa.stub

// Stand-in backend (see StubServer.kt) for requirements (list with filters, detail with coverage and
// links, create, update, delete, candidate cases, link/unlink a case and a bug) and the traceability
// matrix. Coverage is the share of a requirement's linked cases that are approved; a requirement
// without linked cases is a gap.

import com.torvavia.qa.data.CandidateCase
import com.torvavia.qa.data.CandidatesResp
import com.torvavia.qa.data.MatrixResp
import com.torvavia.qa.data.MatrixRow
import com.torvavia.qa.data.NewRequirement
import com.torvavia.qa.data.ReqCase
import com.torvavia.qa.data.ReqIssue
import com.torvavia.qa.data.Requirement
import com.torvavia.qa.data.RequirementDetail
import com.torvavia.qa.data.RequirementsResp
import kotlin.math.roundToInt
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ReqRec(
    val id: Int, var app: String, var title: String, var description: String = "", var status: String = "draft",
    var extRef: String = "", var sourceUrl: String = "", val createdAt: String = now(),
    val caseIds: MutableList<Int> = mutableListOf(), val issueIds: MutableList<Int> = mutableListOf(),
)

val REQ_STATUSES = listOf("draft", "review", "approved", "obsolete")

class RequirementState {
    val reqs = mutableListOf(
        ReqRec(1, "shop", "Guests can check out", "A visitor buys without an account", "approved", "PRD-12", caseIds = mutableListOf(1)),
        ReqRec(2, "shop", "Products can be found by name", status = "review", extRef = "PRD-14"),
        ReqRec(3, "wallet", "Money can be sent to a contact", caseIds = mutableListOf(4), issueIds = mutableListOf(2)),
    )
}

private fun Call.reqState() = server.state { RequirementState() }
private fun Call.req(id: Int) = reqState().reqs.firstOrNull { it.id == id } ?: fail(404, "No such requirement")

private fun Call.cases(r: ReqRec) = r.caseIds.mapNotNull { id -> db.features.firstOrNull { it.id == id } }
    .map { val v = db.verdict(it); ReqCase(it.id, it.id, tcNo(it.id), it.name, it.app, it.priority, v, v) }

private fun Call.row(r: ReqRec): Requirement {
    val cs = cases(r)
    val approved = cs.count { it.verdictToken == "approved" }
    val open = r.issueIds.mapNotNull { id -> db.issues.firstOrNull { it.id == id } }.count { it.status !in listOf("resolved", "closed") }
    val pct = if (cs.isEmpty()) 0.0 else (approved * 1000.0 / cs.size).roundToInt() / 10.0
    return Requirement(r.id, r.app, r.title, r.description, r.status, r.extRef, r.sourceUrl, cs.size, pct, open, cs.isEmpty(), r.createdAt)
}

fun StubServer.requirementRoutes() {
    get("api/requirements") {
        requireUser()
        val text = q("q").trim().lowercase()
        val list = reqState().reqs.filter {
            (q("app").isEmpty() || it.app == q("app")) && (q("status").isEmpty() || it.status == q("status")) &&
                (text.isEmpty() || listOf(it.title, it.description, it.extRef).any { f -> text in f.lowercase() })
        }
        RequirementsResp(list.map { row(it) }, REQ_STATUSES)
    }
    get("api/requirements/{rid}") {
        requireUser()
        val r = req(int("rid")); val base = row(r)
        val issues = r.issueIds.mapNotNull { id -> db.issues.firstOrNull { it.id == id } }
            .map { ReqIssue(it.id, it.title, it.severity, it.status, it.app) }
        RequirementDetail(base.id, base.app, base.title, base.description, base.status, base.ext_ref, base.source_url,
            base.case_count, base.coverage_pct, base.open_issue_count, base.gap, base, cases(r), issues)
    }
    post("api/requirements") {
        requireUser()
        val n = body(NewRequirement.serializer())
        if (n.title.isBlank()) fail(400, "Title is required.")
        if (n.status !in REQ_STATUSES) fail(400, "Unknown status ${n.status}.")
        if (n.app.isNotEmpty() && db.apps.none { it.id == n.app }) fail(400, "Unknown app ${n.app}.")
        val r = ReqRec(db.nextId(), n.app, n.title.trim(), n.description, n.status, n.ext_ref, n.source_url)
        reqState().reqs += r
        buildJsonObject { put("ok", true); put("id", r.id) }
    }
    post("api/requirements/{rid}") {
        requireUser()
        val r = req(int("rid"))
        if ("title" in body) r.title = field("title").trim().ifEmpty { fail(400, "Title is required.") }
        if ("status" in body) r.status = field("status").takeIf { it in REQ_STATUSES } ?: fail(400, "Unknown status ${field("status")}.")
        if ("description" in body) r.description = field("description")
        if ("ext_ref" in body) r.extRef = field("ext_ref")
        if ("source_url" in body) r.sourceUrl = field("source_url")
        buildJsonObject { put("ok", true) }
    }
    delete("api/requirements/{rid}") { requireUser(); reqState().reqs.remove(req(int("rid"))); null }
    get("api/requirements/{rid}/candidate-cases") {
        requireUser()
        val r = req(int("rid")); val text = q("q").trim().lowercase()
        CandidatesResp(db.features.filter {
            it.id !in r.caseIds && (r.app.isEmpty() || it.app == r.app) &&
                (text.isEmpty() || text in it.name.lowercase() || text in tcNo(it.id).lowercase())
        }.map { CandidateCase(it.id, it.id, it.name, it.app, it.priority) })
    }
    post("api/requirements/{rid}/link-case") {
        requireUser()
        val r = req(int("rid"))
        val fid = body["feature_id"]?.jsonPrimitive?.intOrNull ?: fail(400, "feature_id is required.")
        db.feature(fid)
        if (fid in r.caseIds) fail(400, "This case is already linked.")
        r.caseIds += fid
        buildJsonObject { put("ok", true) }
    }
    delete("api/requirements/{rid}/link-case/{fid}") {
        requireUser()
        if (!req(int("rid")).caseIds.remove(int("fid"))) fail(404, "This case is not linked.")
        null
    }
    post("api/requirements/{rid}/link-issue") {
        requireUser()
        val r = req(int("rid"))
        val iid = body["issue_id"]?.jsonPrimitive?.intOrNull ?: fail(400, "issue_id is required.")
        if (db.issues.none { it.id == iid }) fail(404, "No such bug")
        if (iid in r.issueIds) fail(400, "This bug is already linked.")
        r.issueIds += iid
        buildJsonObject { put("ok", true) }
    }
    delete("api/requirements/{rid}/link-issue/{iid}") {
        requireUser()
        if (!req(int("rid")).issueIds.remove(int("iid"))) fail(404, "This bug is not linked.")
        null
    }
    get("api/traceability/matrix") {
        requireUser()
        MatrixResp(reqState().reqs.filter { q("app").isEmpty() || it.app == q("app") }.map { r ->
            val b = row(r); val cs = cases(r)
            MatrixRow(r.id, r.id, b.title, b.app, b.status, b.coverage_pct, b.gap, b.case_count,
                cs.groupingBy { it.verdictToken ?: "untested" }.eachCount(), cs)
        })
    }
}
