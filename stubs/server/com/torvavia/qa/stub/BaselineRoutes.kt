/*
 * Keeps the baselines in a list obtained from server.state, seeded with a shop master and one
 * branch that changes case 1, and answers the list, create, branch, diff and merge routes from it.
 * diff(a, b) reports the cases only in a as added and those only in b as removed, so merge diffs
 * the source against the target.
 */
package com.torvavia.qa.stub

// Stand-in backend (see StubServer.kt) for baselines: snapshots of an app's test cases. The first
// baseline of an app is its master; later ones and branches are not. Diff compares two baselines'
// case sets; merge copies the source's added cases into the target and, per changed case, keeps the
// target's version or takes the source's as the resolutions say.

import com.torvavia.qa.data.Baseline
import com.torvavia.qa.data.BaselineDiff
import com.torvavia.qa.data.BaselinesResp
import com.torvavia.qa.data.DiffItem
import com.torvavia.qa.data.NewBaseline
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** One case as a baseline holds it. */
data class Snap(val name: String, val priority: String, val steps: Int)

class BaselineRec(
    val id: Int, val app: String, val name: String, val master: Boolean, val parent: Int?,
    val description: String, val by: String, val cases: MutableMap<Int, Snap>, val at: String = now(),
) {
    fun out() = Baseline(id, app, name, master, parent, cases.size, description, at, by)
}

class BaselineState(db: Store) {
    val list = mutableListOf<BaselineRec>()
    init {
        val shop = db.features.filter { it.app == "shop" }.associate { it.id to Snap(it.name, it.priority, it.test_steps.size) }
        list += BaselineRec(1, "shop", "Master", true, null, "Shop as released", Seed.ADMIN, shop.toMutableMap())
        list += BaselineRec(2, "shop", "checkout-rework", false, 1, "New checkout flow", Seed.ADMIN,
            shop.toMutableMap().also { it[1] = Snap("Guest checkout (one page)", "P1", 2) })
    }
}

private fun Call.bl() = server.state { BaselineState(db) }
private fun Call.baseline(id: Int) = bl().list.firstOrNull { it.id == id } ?: fail(404, "No such baseline")

private fun diff(a: BaselineRec, b: BaselineRec): BaselineDiff {
    fun item(id: Int, s: Snap, change: String, detail: String = "") = DiffItem(id, id, s.name, change, detail)
    val added = a.cases.filterKeys { it !in b.cases }.map { (id, s) -> item(id, s, "added") }
    val removed = b.cases.filterKeys { it !in a.cases }.map { (id, s) -> item(id, s, "removed") }
    val changed = a.cases.filter { (id, s) -> id in b.cases && b.cases[id] != s }.map { (id, s) ->
        val t = b.cases.getValue(id)
        val parts = listOfNotNull(
            if (s.name != t.name) "name: ${t.name} → ${s.name}" else null,
            if (s.priority != t.priority) "priority: ${t.priority} → ${s.priority}" else null,
            if (s.steps != t.steps) "steps: ${t.steps} → ${s.steps}" else null,
        )
        item(id, s, "changed", parts.joinToString("; "))
    }
    return BaselineDiff(added.size, removed.size, changed.size, added, removed, changed)
}

fun StubServer.baselineRoutes() {
    get("api/baselines") {
        requireUser()
        val mine = bl().list.filter { q("app_id").isEmpty() || it.app == q("app_id") }
        BaselinesResp(mine.filter { !it.master }.map { it.out() }, mine.firstOrNull { it.master }?.out())
    }
    post("api/baselines") {
        val u = requireAdmin()
        val n = body(NewBaseline.serializer())
        if (n.name.isBlank()) fail(400, "Name is required.")
        if (db.apps.none { it.id == n.app_id }) fail(400, "Unknown app ${n.app_id}.")
        val first = bl().list.none { it.app == n.app_id }
        val cases = db.features.filter { it.app == n.app_id }.associate { it.id to Snap(it.name, it.priority, it.test_steps.size) }
        val b = BaselineRec(db.nextId(), n.app_id, n.name.trim(), first, null, n.description, u.email, cases.toMutableMap())
        bl().list += b
        buildJsonObject { put("ok", true); put("id", b.id) }
    }
    post("api/baselines/{id}/branch") {
        val u = requireAdmin()
        val src = baseline(int("id"))
        val name = field("name").trim().ifEmpty { fail(400, "Name is required.") }
        val b = BaselineRec(db.nextId(), src.app, name, false, src.id, "Branched from ${src.name}", u.email, src.cases.toMutableMap())
        bl().list += b
        buildJsonObject { put("ok", true); put("id", b.id) }
    }
    get("api/baselines/{id}/diff") {
        requireUser()
        val a = baseline(int("id"))
        val against = q("against").toIntOrNull() ?: fail(400, "against is required.")
        if (against == a.id) fail(400, "A baseline cannot be diffed against itself.")
        diff(a, baseline(against))
    }
    post("api/baselines/{id}/merge") {
        requireAdmin()
        val src = baseline(int("id"))
        if (src.master) fail(400, "The master cannot be merged into another baseline.")
        val into = baseline(body["into"]?.jsonPrimitive?.intOrNull ?: fail(400, "into is required."))
        if (into.id == src.id) fail(400, "A baseline cannot be merged into itself.")
        if (into.app != src.app) fail(400, "Both baselines must belong to the same app.")
        val res = runCatching { body["resolutions"]!!.jsonObject }.getOrNull().orEmpty()
        res.values.map { it.jsonPrimitive.content }.firstOrNull { it !in listOf("source", "target") }?.let { fail(400, "Unknown resolution $it.") }
        val d = diff(src, into)
        d.added_items.forEach { into.cases[it.caseId] = src.cases.getValue(it.caseId) }
        var taken = 0
        d.changed_items.forEach {
            if ((res[it.caseId.toString()]?.jsonPrimitive?.content ?: "source") == "source") {
                into.cases[it.caseId] = src.cases.getValue(it.caseId); taken++
            }
        }
        buildJsonObject { put("ok", true); put("added", d.added); put("taken_from_source", taken) }
    }
}
