package com.torvavia.qa.stub

// Stand-in backend (see StubServer.kt) for test plans (list by category with counts, preview, create,
// start, close, reopen, clone, delete as api/assignments/{id}, a plan's cases and configurations) and
// milestones (list with progress, create, update, delete). A plan's cases are the test cases its
// filters select (apps, priorities, platforms; empty = all); progress comes from each case's verdict.

import com.torvavia.qa.data.ConfigsResp
import com.torvavia.qa.data.Feature
import com.torvavia.qa.data.Milestone
import com.torvavia.qa.data.MilestonesResp
import com.torvavia.qa.data.NewMilestone
import com.torvavia.qa.data.NewPlan
import com.torvavia.qa.data.Plan
import com.torvavia.qa.data.PlanCases
import com.torvavia.qa.data.PlanPreview
import com.torvavia.qa.data.PlansResp
import com.torvavia.qa.data.Prog
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.roundToInt
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Plan configurations (plan id → config ids) and the milestones. */
class PlanState {
    val planConfigs = mutableMapOf<Int, List<Int>>()
    val milestones = mutableListOf(
        Milestone(1, "Release 1.5", "1.5.0", LocalDate.now().plusDays(20).toString(), notes = "Spring release", apps = listOf("shop")),
        Milestone(2, "Wallet beta", "0.9", LocalDate.now().minusDays(3).toString(), apps = listOf("wallet")),
    )
}

private fun Call.plans() = server.state { PlanState() }

fun members(db: Store, apps: List<String>, prios: List<String>, plats: List<String>): List<Feature> = db.features.filter {
    (apps.isEmpty() || it.app in apps) && (prios.isEmpty() || it.priority in prios) && (plats.isEmpty() || it.platform in plats)
}.map { it.copy(cur = db.verdict(it)) }

fun progressOf(cases: List<Feature>): Prog {
    val approved = cases.count { it.cur == "approved" }
    val awaiting = cases.count { it.cur == "signed_off" }
    val failed = cases.count { it.cur == "rejected" }
    val toTest = cases.size - approved - awaiting - failed
    val executed = cases.size - toTest
    fun pct(n: Int) = if (cases.isEmpty()) 0.0 else (n * 1000.0 / cases.size).roundToInt() / 10.0
    return Prog(cases.size, toTest, awaiting, approved, failed, executed, pct(executed), approved_pct = pct(approved),
        completed = approved, pending = cases.size - approved)
}

fun estHuman(min: Int) = if (min >= 60) "${min / 60}h ${min % 60}m" else "$min min"

private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/** The plan with everything derived from the current cases filled in. */
fun Store.planOut(p: Plan): Plan {
    val cs = members(this, p.apps, p.priorities, p.platforms)
    val prog = progressOf(cs)
    val est = cs.sumOf { it.est_minutes }.roundToInt()
    val all = cs.isNotEmpty() && prog.approved == cs.size
    val done = p.status == "done" || p.status == "closed"
    val overdue = p.started && !done && p.deadline.isNotEmpty() && LocalDateTime.parse(p.deadline, STAMP).isBefore(LocalDateTime.now())
    return p.copy(member_count = cs.size, progress = prog, est_minutes = est, est_human = estHuman(est),
        complete = all, ready_to_complete = all && !done, completed = done, overdue = overdue,
        deadline_human = if (p.started) p.deadline.take(16) else "", closed_at_human = p.closed_at.take(16))
}

private fun Call.plan(id: Int): Int = db.plans.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: fail(404, "No such plan")

private fun Call.strList(key: String) = runCatching { body[key]!!.jsonArray.map { it.jsonPrimitive.content } }.getOrDefault(emptyList())

fun StubServer.planRoutes() {
    get("api/plans") {
        val u = requireUser()
        val all = db.plans.map { db.planOut(it) }
        val cat = q("category").ifEmpty { "active" }
        PlansResp(all.filter { it.completed == (cat == "completed") }, u.who(), all.count { !it.completed }, all.count { it.completed })
    }
    post("api/plans/preview") {
        requireUser()
        val cs = members(db, strList("apps"), strList("priorities"), strList("platforms"))
        val est = cs.sumOf { it.est_minutes }.roundToInt()
        PlanPreview(cs.size, est, estHuman(est), cs.groupingBy { it.platform }.eachCount())
    }
    post("api/plans") {
        requireAdmin()
        val req = body(NewPlan.serializer())
        if (req.name.isBlank()) fail(400, "Plan name is required.")
        val p = Plan(db.nextId(), req.name.trim(), req.notes, req.apps, req.priorities, assignee = req.assignee,
            due_date = req.due_date, platforms = req.platforms)
        db.plans += p
        buildJsonObject { put("ok", true); put("id", p.id) }
    }
    post("api/plans/{id}/start") {
        requireUser()
        val i = plan(int("id"))
        val p = db.planOut(db.plans[i])
        if (p.completed) fail(400, "This plan is closed.")
        db.plans[i] = db.plans[i].copy(started = true, status = "in_progress",
            started_at_human = now().take(16), deadline = LocalDateTime.now().plusMinutes(p.est_minutes.toLong()).format(STAMP))
        db.planOut(db.plans[i])
    }
    post("api/plans/{id}/close") {
        val u = requireUser()
        val i = plan(int("id"))
        val p = db.planOut(db.plans[i])
        if (p.completed) fail(400, "This plan is already closed.")
        if (!p.complete) fail(400, "Every test case must be approved before the plan can be closed.")
        db.plans[i] = db.plans[i].copy(status = "done", closed_at = now(), closed_by = u.email)
        db.planOut(db.plans[i])
    }
    post("api/plans/{pid}/reopen") {
        requireAdmin()
        val i = plan(int("pid"))
        if (!db.planOut(db.plans[i]).completed) fail(400, "This plan is not closed.")
        db.plans[i] = db.plans[i].copy(status = "in_progress", closed_at = "", closed_by = "")
        db.planOut(db.plans[i])
    }
    post("api/plans/{pid}/clone") {
        requireUser()
        val src = db.plans[plan(int("pid"))]
        val p = Plan(db.nextId(), "${src.title} (copy)", src.notes, src.apps, src.priorities, src.tags, src.assignee,
            src.due_date, platforms = src.platforms)
        db.plans += p
        plans().planConfigs[src.id]?.let { plans().planConfigs[p.id] = it }
        buildJsonObject { put("ok", true); put("id", p.id) }
    }
    get("api/plans/{pid}/configs") {
        requireUser()
        val p = db.plans[plan(int("pid"))]
        val ids = plans().planConfigs[p.id].orEmpty()
        ConfigsResp(configsOf(server).filter { it.id in ids })
    }
    post("api/plans/{pid}/configs") {
        requireAdmin()
        val p = db.plans[plan(int("pid"))]
        val ids = runCatching { body["config_ids"]!!.jsonArray.map { it.jsonPrimitive.intOrNull ?: 0 } }.getOrDefault(emptyList())
        if (ids.any { id -> configsOf(server).none { it.id == id } }) fail(400, "Unknown configuration.")
        plans().planConfigs[p.id] = ids
        buildJsonObject { put("ok", true) }
    }
    get("api/plans/{id}/cases") {
        requireUser()
        val p = db.plans[plan(int("id"))]
        PlanCases(db.planOut(p), members(db, p.apps, p.priorities, p.platforms))
    }
    delete("api/assignments/{id}") {
        requireAdmin()
        val i = plan(int("id"))
        plans().planConfigs.remove(db.plans[i].id)
        db.plans.removeAt(i)
        null
    }

    fun Call.milestoneOut(m: Milestone): Milestone {
        val cs = members(db, m.apps, emptyList(), emptyList())
        val days = runCatching { ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(m.due_date)).toInt() }.getOrNull()
        return m.copy(progress = progressOf(cs), days_left = days)
    }
    fun Call.milestone(id: Int) = plans().milestones.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: fail(404, "No such milestone")
    fun checkDate(d: String) { if (d.isNotEmpty() && runCatching { LocalDate.parse(d) }.isFailure) fail(400, "Due date must be YYYY-MM-DD.") }
    get("api/milestones") { requireUser(); MilestonesResp(plans().milestones.map { milestoneOut(it) }) }
    post("api/milestones") {
        requireAdmin()
        val req = body(NewMilestone.serializer())
        if (req.name.isBlank()) fail(400, "Milestone name is required.")
        checkDate(req.due_date)
        val m = Milestone(db.nextId(), req.name.trim(), req.version, req.due_date, notes = req.notes, apps = req.apps)
        plans().milestones += m
        buildJsonObject { put("ok", true); put("id", m.id) }
    }
    post("api/milestones/{id}") {
        requireAdmin()
        val i = milestone(int("id"))
        var m = plans().milestones[i]
        if ("status" in body) {
            val s = field("status")
            if (s !in listOf("open", "closed")) fail(400, "Status must be open or closed.")
            m = m.copy(status = s)
        }
        if ("name" in body) m = m.copy(name = field("name").ifBlank { fail(400, "Milestone name is required.") })
        if ("due_date" in body) { checkDate(field("due_date")); m = m.copy(due_date = field("due_date")) }
        if ("version" in body) m = m.copy(version = field("version"))
        if ("notes" in body) m = m.copy(notes = field("notes"))
        plans().milestones[i] = m
        milestoneOut(m)
    }
    delete("api/milestones/{id}") {
        requireAdmin()
        plans().milestones.removeAt(milestone(int("id")))
        null
    }
}
