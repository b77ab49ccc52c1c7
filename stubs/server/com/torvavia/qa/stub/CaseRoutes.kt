/*
 * Keeps the case extras in a CaseState obtained from server.state, beside the features and reviews
 * held in db. The list and detail routes attach review counts and a verdict through withReviews. A
 * case's versions start only when versionsOf is first called for it, so create, clone and meta
 * call it before anything is added; meta calls it before replacing the case, so version 1 holds
 * the unedited case.
 */
package com.torvavia.qa.stub

// Stand-in backend (see StubServer.kt) for test cases: the features list with its filters, a case with
// its reviews and custom values, meta edits (each one a new version) with versions and diff, clone,
// attachments, skip, review reopen/signoff (approve/reject is in RunsRoutes), assignment, the cases' custom
// fields (served by IssueRoutes' api/fields), datasets and params, shared steps, author-steps and bulk
// create, and the per-configuration compare grid.

import com.torvavia.qa.data.Attachment
import com.torvavia.qa.data.AttachmentsResp
import com.torvavia.qa.data.AssignReq
import com.torvavia.qa.data.CompareResp
import com.torvavia.qa.data.CompareRow
import com.torvavia.qa.data.CustomField
import com.torvavia.qa.data.Dataset
import com.torvavia.qa.data.DatasetsResp
import com.torvavia.qa.data.Feature
import com.torvavia.qa.data.FeatureParam
import com.torvavia.qa.data.FeatureVersion
import com.torvavia.qa.data.FeaturesResp
import com.torvavia.qa.data.ParamsResp
import com.torvavia.qa.data.SharedStep
import com.torvavia.qa.data.SharedStepsResp
import com.torvavia.qa.data.SkipReq
import com.torvavia.qa.data.TestStep
import com.torvavia.qa.data.VersionsResp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** One saved state of a case, as versions and diff see it. */
class CaseVersion(val version: Int, val feature: Feature, val customValues: JsonObject, val author: String,
                  val action: String, val createdAt: String)

/** What test cases hold beyond the shared Store: custom values, attachments, versions, fields, datasets. */
class CaseState {
    val customValues = mutableMapOf<Int, JsonObject>()
    val attachments = mutableMapOf<Int, MutableList<Attachment>>()
    val versions = mutableMapOf<Int, MutableList<CaseVersion>>()
    /** Custom fields by entity ("feature", "issue", …). */
    val fields = mutableMapOf(
        "feature" to mutableListOf(
            CustomField(1, "component", "Component", "text", required = true),
            CustomField(2, "risk", "Risk", "select", listOf("low", "medium", "high")),
            CustomField(3, "browsers", "Browsers", "multiselect", listOf("chrome", "firefox", "safari"), app_scope = "shop"),
        ),
    )
    val datasets = mutableMapOf(
        1 to mutableListOf(Dataset(1, "Guest buyers", listOf("email", "card"), listOf(
            row("email" to "ann@example.test", "card" to "4111 1111 1111 1111"),
            row("email" to "bob@example.test", "card" to "5500 0000 0000 0004")))),
        4 to mutableListOf(Dataset(2, "Transfers", listOf("contact", "amount"), listOf(
            row("contact" to "Ann", "amount" to "10"), row("contact" to "Bob", "amount" to "250")))),
    )
    val sharedSteps = mutableListOf(SharedStep(1, "Log in", "Sign in as the test user",
        listOf(TestStep("Open the login page", "Go to /login", "The form shows"), TestStep("Sign in", "Enter the test user", "Home opens"))))
    /** Gherkin scenarios by case id. */
    val gherkin = mutableMapOf(4 to "Scenario: Send money\n  Given I am logged in\n  When I send 10 EUR to Ann\n  Then Ann gets 10 EUR")

    private companion object {
        fun row(vararg kv: Pair<String, String>) = JsonObject(kv.associate { it.first to JsonPrimitive(it.second) })
    }
}

private val Call.cases: CaseState get() = server.state { CaseState() }

/** A case's versions; the first one is the case as it was when versions were first asked for. */
private fun Call.versionsOf(f: Feature): MutableList<CaseVersion> = cases.versions.getOrPut(f.id) {
    mutableListOf(CaseVersion(1, f, cases.customValues[f.id] ?: JsonObject(emptyMap()), f.source, "created", now()))
}

/** The case's verdict from its latest decided review (null = untested), with per-status review counts. */
private fun Call.withReviews(f: Feature): Feature {
    val revs = db.reviews.filter { it.feature_id == f.id }
    return f.copy(cur = db.verdict(f), pending = revs.count { it.status == "pending" }, signed_off = revs.count { it.status == "signed_off" },
        approved = revs.count { it.status == "approved" }, rejected = revs.count { it.status == "rejected" },
        reopened = revs.count { it.status == "reopened" }, assigned_to_me = user?.email?.equals(f.assignee, true) == true)
}

private fun statusMatches(f: Feature, status: String): Boolean = when (status) {
    "" -> f.skipped == 0
    "skipped" -> f.skipped == 1
    "untested" -> f.skipped == 0 && f.cur == null
    "retest" -> f.skipped == 0 && f.cur == "reopened"
    "awaiting" -> f.skipped == 0 && f.cur == "signed_off"
    "approved" -> f.skipped == 0 && f.cur == "approved"
    "failed" -> f.skipped == 0 && f.cur == "rejected"
    else -> fail(400, "Unknown status $status")
}

private fun tagsOf(f: Feature) = f.tags.split(',').map { it.trim() }.filter { it.isNotEmpty() }

private fun Call.replace(f: Feature) { db.features[db.features.indexOfFirst { it.id == f.id }] = f }

private fun str(el: JsonElement?): String = (el as? JsonPrimitive)?.content ?: ""

private fun stepsFrom(el: JsonElement?): List<TestStep>? = (el as? JsonArray)?.map {
    val o = it as? JsonObject ?: fail(400, "Steps must be objects")
    TestStep(str(o["title"]).trim(), str(o["action"]).trim(), str(o["expected"]).trim())
}

/** Refuses custom values that leave a required field of the case's app empty or name an unknown option. */
private fun Call.checkCustomValues(app: String, cv: JsonObject) {
    for (fd in (cases.fields["feature"] ?: emptyList<CustomField>()).filter { it.app_scope.isEmpty() || it.app_scope == app }) {
        val v = cv[fd.key]
        val values = (v as? JsonArray)?.map { str(it) } ?: listOfNotNull(str(v).takeIf { it.isNotBlank() })
        if (fd.required && values.isEmpty()) fail(400, "Required custom field: ${fd.label}")
        if (fd.options.isNotEmpty() && values.any { it !in fd.options }) fail(400, "${fd.label}: not one of ${fd.options.joinToString()}")
    }
}

private val PRIORITIES = listOf("P1", "P2", "P3", "P4")

/** A new case from a create payload (author-steps or one bulk "create" entry). */
private fun Call.createCase(o: JsonObject, who: String): Feature {
    val app = str(o["app"]).trim(); val name = str(o["name"]).trim()
    if (app.isEmpty() || name.isEmpty()) fail(400, "App and name are required.")
    if (db.apps.none { it.id == app }) fail(400, "Unknown app $app")
    val priority = str(o["priority"]).ifBlank { "P2" }
    if (priority !in PRIORITIES) fail(400, "Unknown priority $priority")
    val f = Feature(db.nextId(), app, str(o["category"]).trim().ifEmpty { "Uncategorized" }, name, priority = priority,
        test_type = str(o["test_type"]).trim().ifEmpty { "functional" }, tags = str(o["tags"]).trim(), source = who,
        test_steps = stepsFrom(o["test_steps"]) ?: emptyList())
    db.features += f
    return f
}

private fun Call.detailJson(f: Feature): JsonObject {
    val feature = (enc(withReviews(f)) as JsonObject) + ("custom_values" to (cases.customValues[f.id] ?: JsonObject(emptyMap())))
    return buildJsonObject {
        put("feature", JsonObject(feature))
        put("reviews", enc(db.reviews.filter { it.feature_id == f.id }))
    }
}

fun StubServer.caseRoutes() {
    get("api/features") {
        requireUser()
        val all = db.features.map { withReviews(it) }
        val list = all.filter { f ->
            (q("app_id").isEmpty() || f.app == q("app_id")) && statusMatches(f, q("status")) &&
                (q("priority").isEmpty() || f.priority == q("priority")) &&
                (q("test_type").isEmpty() || f.test_type == q("test_type")) &&
                (q("tag").isEmpty() || q("tag") in tagsOf(f)) &&
                (q("q").isBlank() || listOf(f.name, f.category, f.description, f.tags, tcNo(f.id)).any { it.contains(q("q").trim(), true) })
        }
        FeaturesResp(list, list.groupingBy { it.cur ?: "untested" }.eachCount(), all.count { it.skipped == 1 },
            all.map { it.test_type }.filter { it.isNotEmpty() }.distinct().sorted(), all.flatMap { tagsOf(it) }.distinct().sorted())
    }
    post("api/features/author-steps") {
        val u = requireAdmin()
        if (stepsFrom(body["test_steps"]).isNullOrEmpty()) fail(400, "Add at least one step to author.")
        val cv = body["custom_values"] as? JsonObject ?: JsonObject(emptyMap())
        checkCustomValues(str(body["app"]), cv)
        val f = createCase(body, u.email)
        cases.customValues[f.id] = cv
        versionsOf(f)
        buildJsonObject { put("id", f.id); put("feature_id", f.id) }
    }
    post("api/features/bulk") {
        val u = requireAdmin()
        val create = body["create"] as? JsonArray ?: fail(400, "Nothing to do: send create.")
        val made = create.map { createCase(it as? JsonObject ?: fail(400, "Each entry must be an object"), u.email) }
        made.forEach { versionsOf(it) }
        buildJsonObject { put("created", buildJsonArray { made.forEach { add(buildJsonObject { put("id", it.id) }) } }) }
    }
    post("api/features/reviews/{rid}/reopen") {
        val u = requireAdmin()
        val r = db.review(int("rid"))
        if (r.status != "approved" && r.status != "signed_off") fail(400, "Only a signed-off or approved review can be reopened.")
        db.reviews[db.reviews.indexOf(r)] = r.copy(status = "reopened", reopened_by = u.email, reopened_at = now(), reopen_note = field("note"))
        null
    }
    post("api/features/reviews/{rid}/signoff") {
        val u = requireUser()
        val r = db.review(int("rid"))
        if (r.status != "pending" && r.status != "reopened") fail(400, "This review is already signed off.")
        db.reviews[db.reviews.indexOf(r)] = r.copy(status = "signed_off", signoff_by = u.email, signoff_at = now(), signoff_note = field("note"))
        null
    }
    get("api/features/{id}/reviews") { requireUser(); detailJson(db.feature(int("id"))) }
    post("api/features/{fid}/meta") {
        val u = requireUser()
        val f = db.feature(int("fid"))
        val priority = str(body["priority"]).ifBlank { f.priority }
        if (priority !in PRIORITIES) fail(400, "Unknown priority $priority")
        val cv = body["custom_values"] as? JsonObject ?: cases.customValues[f.id] ?: JsonObject(emptyMap())
        checkCustomValues(f.app, cv)
        versionsOf(f)
        val nf = f.copy(priority = priority, test_type = (body["test_type"]?.let { str(it) } ?: f.test_type).ifBlank { f.test_type },
            tags = body["tags"]?.let { str(it) } ?: f.tags, test_steps = stepsFrom(body["test_steps"]) ?: f.test_steps)
        replace(nf)
        cases.customValues[f.id] = cv
        val vs = versionsOf(f)
        vs += CaseVersion(vs.last().version + 1, nf, cv, u.email, "edited", now())
        buildJsonObject { put("id", f.id); put("version", vs.last().version) }
    }
    post("api/features/{fid}/clone") {
        val u = requireUser()
        val f = db.feature(int("fid"))
        val c = f.copy(id = db.nextId(), name = "${f.name} (copy)", source = u.email, skipped = 0, skip_reason = "", skip_by = "",
            assignee = "", validated = 0, validated_by = "", validation_note = "", cur = null)
        db.features += c
        cases.customValues[f.id]?.let { cases.customValues[c.id] = it }
        versionsOf(c)
        buildJsonObject { put("id", c.id) }
    }
    get("api/features/{fid}/attachments") {
        requireUser(); val f = db.feature(int("fid"))
        AttachmentsResp(cases.attachments[f.id].orEmpty().toList())
    }
    post("api/features/{fid}/attachments") {
        val u = requireUser(); val f = db.feature(int("fid"))
        val url = field("url").ifBlank { field("ref") }
        if (url.isBlank()) fail(400, "Missing url")
        val a = Attachment(db.nextId(), url, field("ref").ifBlank { url }, url.substringAfterLast('/'), url.substringAfterLast('/'),
            "image", u.email, now())
        cases.attachments.getOrPut(f.id) { mutableListOf() } += a
        enc(a)
    }
    delete("api/features/{fid}/attachments/{aid}") {
        requireUser(); val f = db.feature(int("fid"))
        if (cases.attachments[f.id]?.removeIf { it.id == int("aid") } != true) fail(404, "No such attachment on this case")
        null
    }
    post("api/features/{id}/skip") {
        val u = requireUser(); val f = db.feature(int("id"))
        val req = body(SkipReq.serializer())
        if (req.skip && req.reason.isBlank()) fail(400, "Say why this case is not relevant.")
        replace(if (req.skip) f.copy(skipped = 1, skip_reason = req.reason.trim(), skip_by = u.email)
                else f.copy(skipped = 0, skip_reason = "", skip_by = ""))
        null
    }
    post("api/features/{fid}/assign") {
        requireAdmin(); val f = db.feature(int("fid"))
        val who = body(AssignReq.serializer()).assignee.trim()
        if (who.isNotEmpty() && db.user(who) == null) fail(400, "No such tester: $who")
        replace(f.copy(assignee = db.user(who)?.email ?: ""))
        null
    }
    get("api/features/{fid}/versions") {
        requireUser(); val f = db.feature(int("fid"))
        VersionsResp(versionsOf(f).reversed().map { FeatureVersion(it.version, it.version, it.version, it.author, it.author,
            "${it.action}: ${it.feature.name}", "", it.action, it.createdAt) })
    }
    get("api/features/{fid}/diff") {
        requireUser(); val f = db.feature(int("fid"))
        val vs = versionsOf(f)
        fun v(n: String) = q(n).toIntOrNull()?.let { k -> vs.firstOrNull { it.version == k } } ?: fail(404, "No such version: ${q(n)}")
        val a = v("a"); val b = v("b")
        fun fields(x: CaseVersion) = linkedMapOf("name" to x.feature.name, "priority" to x.feature.priority,
            "test_type" to x.feature.test_type, "tags" to x.feature.tags,
            "steps" to x.feature.test_steps.joinToString(" | ") { it.title.ifBlank { it.action } },
            "custom_values" to x.customValues.toString())
        val fa = fields(a); val fb = fields(b)
        buildJsonObject {
            put("a", a.version); put("b", b.version)
            put("changes", buildJsonArray {
                for ((k, va) in fa) if (va != fb[k]) add(buildJsonObject { put("field", k); put("from", va); put("to", fb[k]) })
            })
        }
    }
    get("api/features/{fid}/datasets") { requireUser(); DatasetsResp(cases.datasets[db.feature(int("fid")).id].orEmpty().toList()) }
    get("api/features/{fid}/params") {
        requireUser()
        val ds = cases.datasets[db.feature(int("fid")).id].orEmpty()
        ParamsResp(ds.flatMap { d -> d.columns.map { c -> FeatureParam(c, d.rows.firstOrNull()?.get(c)?.let { str(it) } ?: "", "from ${d.name}") } })
    }
    get("api/shared-steps") { requireUser(); SharedStepsResp(cases.sharedSteps.toList()) }
    get("api/runs/compare") {
        requireUser()
        val f = db.feature(q("feature_id").toIntOrNull() ?: fail(400, "Missing feature_id"))
        val ids = q("configs").split(',').mapNotNull { it.trim().toIntOrNull() }
        val cfgs = configsOf(server).filter { ids.isEmpty() || it.id in ids }
        val cells = cfgs.mapNotNull { c ->
            val r = db.runs.lastOrNull { it.featureId == f.id && it.configId == c.id } ?: return@mapNotNull null
            val verdict = if (r.status == "in_progress") "in_progress"
                else db.reviews.firstOrNull { it.id == r.reviewId }?.status?.takeIf { it != "pending" }
                    ?: if (r.steps.any { it.result?.status == "fail" }) "rejected" else "signed_off"
            c.id.toString() to verdict
        }.toMap()
        CompareResp(cfgs, listOf(CompareRow(f.id, f.name, f.priority, cells)))
    }
}
