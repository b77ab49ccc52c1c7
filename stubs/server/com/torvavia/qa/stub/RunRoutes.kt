package com.torvavia.qa.stub

// Stand-in backend (see StubServer.kt): the run core — start a run (from a case or a suite), read it,
// record a step, save a step draft, finish. The list, compare, review and delete routes live in
// their areas' files.

import com.torvavia.qa.data.Reaction
import com.torvavia.qa.data.ReactionStat
import com.torvavia.qa.data.Review
import com.torvavia.qa.data.Run
import com.torvavia.qa.data.RunStep
import com.torvavia.qa.data.StartRunResp
import com.torvavia.qa.data.StepReq
import com.torvavia.qa.data.StepResult
import com.torvavia.qa.data.SuiteRunReq
import com.torvavia.qa.data.Tc
import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

fun Store.tc(reviewId: Int): Tc? = reviews.firstOrNull { it.id == reviewId }?.let { Tc(it.id, it.feature_id, tcNo(it.feature_id), it.status) }

/** Evidence refs of a space-separated string. */
fun refs(s: String) = s.split(' ').filter { it.isNotBlank() }
private fun mergeRefs(a: String, b: String) = (refs(a) + refs(b)).distinct().joinToString(" ")

/** The run as GET api/runs/{id} answers it: a Run and a RunMeta at once, plus summary keys. */
fun RunRec.json(db: Store): JsonObject {
    val run = Run(id, suiteId, suiteName, app, tester, environment, build, status, adminStatus, adminBy, notes,
        steps.map { RunStep(it.title, it.action, it.expected, it.result) },
        db.tc(reviewId), db.tc(signedOffReviewId), reaction)
    val base = enc(run) as JsonObject
    return JsonObject(base + mapOf(
        "steps" to JsonArray((base["steps"] as JsonArray).mapIndexed { i, s ->
            val st = steps[i]
            JsonObject(s as JsonObject + JsonObject(mapOf(
                "shared_step" to enc(st.sharedStep), "dataset_row" to enc(st.datasetRow), "remark" to enc(st.remark),
                "draft" to enc(mapOf("note" to st.draftNote, "evidence" to st.draftEvidence)))))
        }),
        "feature_id" to enc(featureId), "config_id" to enc(configId), "dataset_id" to enc(datasetId),
        "dataset_name" to enc(datasetName), "dataset_row" to enc(datasetRow), "gherkin" to enc(gherkin),
        "test_type" to enc(testType), "started_at" to enc(startedAt), "finished_at" to enc(finishedAt),
        "answered" to enc(steps.count { it.result != null }), "total_steps" to enc(steps.size),
        "fails" to enc(steps.count { it.result?.status == "fail" }),
    ))
}

private fun Call.step(r: RunRec): StepRec = r.steps.getOrNull(int("idx")) ?: fail(404, "No such step")
private fun Call.openRun(): RunRec = db.run(int("id")).also { if (it.status != "in_progress") fail(409, "This run is already finished.") }

private fun day(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()

/** The finish reaction: how many runs the tester finished today, the day streak, the run's seconds. */
private fun Store.reactionFor(r: RunRec): Reaction {
    val mine = runs.filter { it.tester == r.tester && it.finishedMs > 0 }
    val today = mine.count { day(it.finishedMs) == day(r.finishedMs) }
    val days = mine.map { day(it.finishedMs) }.toSet()
    var streak = 0
    while (day(r.finishedMs).minusDays(streak.toLong()) in days) streak++
    val fails = r.steps.count { it.result?.status == "fail" }
    val tier = when { fails > 0 -> "catch"; today >= 5 -> "epic"; today >= 3 -> "great"; else -> "good" }
    val blurb = if (fails > 0) "Run #${r.id} done: $fails failed step(s) caught." else "Run #${r.id} done: all ${r.steps.size} steps answered."
    return Reaction(tier, blurb, ReactionStat(today, streak, ((r.finishedMs - r.startedMs) / 1000).toInt()))
}

fun StubServer.runRoutes() {
    post("api/runs") {
        val u = requireUser()
        val req = body(SuiteRunReq.serializer())
        val s = db.suites.firstOrNull { it.id == req.suite_id } ?: fail(404, "No such suite")
        val r = RunRec(db.nextId(), s.id, s.name, s.app, req.tester.ifBlank { u.email }, req.environment, req.build,
            s.steps.map { StepRec(it.title, it.action, it.expected) }.toMutableList())
        db.runs += r
        r.json(db)
    }
    post("api/features/{id}/start-run") {
        val u = requireUser()
        val f = db.feature(int("id"))
        if (f.test_steps.isEmpty()) fail(400, "This test case has no steps.")
        // The case's open review (or a new one) is what the run signs off.
        val rev = db.reviews.lastOrNull { it.feature_id == f.id && it.status == "pending" }
            ?: Review(db.nextId(), f.id).also { db.reviews += it }
        // The chosen dataset's name, the shared steps by their titles and the case's Gherkin come from the cases' state.
        val cs = server.state { CaseState() }
        val ds = body["dataset_id"]?.jsonPrimitive?.intOrNull ?: 0
        val r = RunRec(db.nextId(), tcNo(f.id), f.name, f.app, u.email, "production",
            steps = f.test_steps.map { s -> StepRec(s.title, s.action, s.expected,
                sharedStep = cs.sharedSteps.firstOrNull { it.name == s.title }?.name ?: "") }.toMutableList(),
            featureId = f.id, reviewId = rev.id, testType = f.test_type,
            configId = body["config_id"]?.jsonPrimitive?.intOrNull ?: 0,
            datasetId = ds, datasetName = cs.datasets[f.id].orEmpty().firstOrNull { it.id == ds }?.name ?: "",
            datasetRow = body["row"]?.jsonPrimitive?.intOrNull ?: -1, gherkin = cs.gherkin[f.id] ?: "")
        db.runs += r
        StartRunResp(r.id)
    }
    get("api/runs/{id}") { requireUser(); db.run(int("id")).json(db) }
    post("api/runs/{id}/steps/{idx}") {
        requireUser()
        val r = openRun(); val st = step(r)
        val req = body(StepReq.serializer())
        if (req.status !in listOf("pass", "fail", "skip")) fail(400, "Unknown status ${req.status}")
        st.result = StepResult(req.status, req.note.ifBlank { st.draftNote }, mergeRefs(st.draftEvidence, req.evidence))
        st.remark = req.remark
        st.draftNote = ""; st.draftEvidence = ""
        null
    }
    post("api/runs/{id}/steps/{idx}/draft") {
        requireUser()
        val r = openRun(); val st = step(r)
        val note = field("note"); val ev = field("evidence")
        // Merged, not replaced: an empty note keeps the saved one and evidence is added to what is there.
        val res = st.result
        if (res != null) st.result = res.copy(note = note.ifBlank { res.note }, evidence = mergeRefs(res.evidence, ev))
        else { if (note.isNotBlank()) st.draftNote = note; st.draftEvidence = mergeRefs(st.draftEvidence, ev) }
        null
    }
    post("api/runs/{id}/finish") {
        val u = requireUser()
        val r = db.run(int("id"))
        if (r.status == "in_progress") {
            r.status = if (r.steps.any { it.result?.status == "fail" }) "failed" else "passed"
            r.notes = field("notes")
            r.finishedMs = System.currentTimeMillis(); r.finishedAt = now()
            val i = db.reviews.indexOfFirst { it.id == r.reviewId }
            if (i >= 0) {
                db.reviews[i] = db.reviews[i].copy(status = "signed_off", signoff_by = u.email, signoff_at = r.finishedAt,
                    signoff_note = r.notes, signoff_evidence = r.steps.flatMap { refs(it.result?.evidence ?: "") })
                r.signedOffReviewId = r.reviewId
            }
            r.reaction = db.reactionFor(r)
        }
        r.json(db)
    }
}
