/*
 * Keeps defects in db.issues and what sits beside them (tags, custom values, external links,
 * comments, custom fields and an id counter) in IssueState, and merges the tags and custom values
 * into each issue's JSON on the way out. Create needs a title, a known app, a listed severity and
 * every required custom field that applies to that app. Update walks the body keys one at a time
 * and stores the result only after the loop, so one unknown key or bad value fails the request
 * before anything is replaced. External links and comments draw their ids from the same counter,
 * which starts at 100. Suggest-fix builds its answer only from the report: confidence is high when
 * area, steps, expected and actual are all filled, medium when two or three are, and low
 * otherwise, and the cause text is saved on the issue.
 */
package com.torvavia.qa.stub

// Stand-in backend (see StubServer.kt): defects — the list with its filters (status, app, severity,
// tag; typed and raw with tags and custom_values), create (with the required custom fields of
// api/fields), update (status by anyone, triage and assignee by admins), delete, external links
// (push to a tracker, link an existing item), suggest-fix and approve-fix; comments; the custom
// fields; the testers.

import com.torvavia.qa.data.Comment
import com.torvavia.qa.data.CommentsResp
import com.torvavia.qa.data.CustomField
import com.torvavia.qa.data.DefectLink
import com.torvavia.qa.data.FieldsResp
import com.torvavia.qa.data.Issue
import com.torvavia.qa.data.IssueLinksResp
import com.torvavia.qa.data.Tester
import com.torvavia.qa.data.TestersResp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private val ISSUE_STATUSES = listOf("open", "in_progress", "fixed", "verified", "closed", "wontfix", "resolved")
private val ISSUE_TRIAGE = listOf("new", "triaged", "accepted", "duplicate", "needs-info")
private val TRACKERS = listOf("github", "jira", "gitlab", "linear")

/** What the defects area keeps beside Store.issues. */
class IssueState {
    /** issue id → comma-separated tags */
    val tags = mutableMapOf(1 to "checkout,payments", 2 to "ui")
    /** issue id → custom_values */
    val customValues = mutableMapOf(1 to buildJsonObject { put("build", "1.5.0-rc1"); put("env", "staging") })
    val links = mutableMapOf<Int, MutableList<DefectLink>>()
    val comments = mutableListOf(Comment(1, "issue", 1, Seed.LEAD, "Leo Lead", "Seen on staging too.", created_at = now()))
    /** entity → its custom fields */
    val fields = mutableMapOf("issue" to mutableListOf(
        CustomField(1, "build", "Build", "text", required = true),
        CustomField(2, "env", "Environment", "select", listOf("staging", "production")),
    ))
    var seq = 100
}

private val Call.issues: IssueState get() = server.state { IssueState() }

private fun Call.issue(id: Int): Issue = db.issues.firstOrNull { it.id == id } ?: fail(404, "No such issue")

private fun Call.replace(i: Issue): Issue {
    db.issues[db.issues.indexOfFirst { it.id == i.id }] = i
    return i
}

/** An issue as the server writes it: the model plus its tags and custom values. */
private fun Call.issueJson(i: Issue): JsonObject = JsonObject(
    (enc(i) as JsonObject) + mapOf(
        "tags" to JsonPrimitive(issues.tags[i.id] ?: ""),
        "custom_values" to (issues.customValues[i.id] ?: JsonObject(emptyMap())),
    )
)

private fun tagList(s: String) = s.split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }

private fun Call.fieldsFor(entity: String, app: String) =
    (issues.fields[entity].orEmpty() + server.state { CaseState() }.fields[entity].orEmpty()).filter { it.app_scope.isEmpty() || app.isEmpty() || it.app_scope == app }

private fun Call.text(name: String) = field(name).trim()

/** The external item's address, as the tracker would give it. */
private fun trackerUrl(provider: String, key: String): String {
    val k = key.removePrefix("#")
    return when (provider) {
        "github", "gitlab" -> if ('#' in k) "https://$provider.example/${k.substringBefore('#')}/issues/${k.substringAfter('#')}"
            else "https://$provider.example/torvavia/issues/$k"
        "jira" -> "https://jira.example/browse/$k"
        else -> "https://linear.example/issue/$k"
    }
}

fun StubServer.issueRoutes() {
    get("api/issues") {
        requireUser()
        val tag = q("tag").trim().lowercase()
        val list = db.issues.filter {
            (q("status").isEmpty() || it.status == q("status")) &&
                (q("app_id").isEmpty() || it.app == q("app_id")) &&
                (q("severity").isEmpty() || it.severity == q("severity")) &&
                (tag.isEmpty() || tag in tagList(issues.tags[it.id] ?: ""))
        }.sortedByDescending { it.id }
        buildJsonObject { put("issues", JsonArray(list.map { issueJson(it) })) }
    }

    post("api/issues") {
        val u = requireUser()
        val title = text("title")
        if (title.isEmpty()) fail(422, "Title is required")
        val app = text("app")
        if (db.apps.none { it.id == app }) fail(422, "Unknown app: $app")
        val severity = text("severity").ifEmpty { "medium" }
        if (severity !in listOf("critical", "high", "medium", "low")) fail(422, "Unknown severity: $severity")
        val cv = body["custom_values"] as? JsonObject ?: JsonObject(emptyMap())
        fieldsFor("issue", app).firstOrNull { f ->
            f.required && (cv[f.key] as? JsonPrimitive)?.content.isNullOrBlank() && (cv[f.key] as? JsonArray).isNullOrEmpty()
        }?.let { fail(422, "${it.label.ifBlank { it.key }} is required") }
        val evidence = (body["evidence"] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
        val i = Issue(db.nextId(), app, text("platform").ifEmpty { "web" }, severity, text("area"), title,
            text("steps"), text("expected"), text("actual"), reporter = text("reporter").ifEmpty { u.name },
            evidence = evidence, created_at = now())
        db.issues += i
        issues.tags[i.id] = tagList(text("tags")).joinToString(",")
        issues.customValues[i.id] = cv
        issueJson(i)
    }

    post("api/issues/{id}") {
        val u = requireUser()
        var i = issue(int("id"))
        for ((k, v) in body) {
            val s = (v as? JsonPrimitive)?.content?.trim() ?: ""
            i = when (k) {
                "status" -> if (s in ISSUE_STATUSES) i.copy(status = s) else fail(422, "Unknown status: $s")
                "triage", "assignee" -> {
                    if (u.role != "admin") fail(403, "Only admins can change $k")
                    if (k == "triage") { if (s in ISSUE_TRIAGE) i.copy(triage = s) else fail(422, "Unknown triage: $s") }
                    else if (s.isEmpty() || db.user(s) != null) i.copy(assignee = s) else fail(422, "No such user: $s")
                }
                "resolution" -> i.copy(resolution = s)
                else -> fail(422, "Cannot change $k")
            }
        }
        issueJson(replace(i))
    }

    delete("api/issues/{id}") {
        requireAdmin()
        val i = issue(int("id"))
        db.issues.remove(i)
        issues.tags.remove(i.id); issues.customValues.remove(i.id); issues.links.remove(i.id)
        issues.comments.removeAll { it.entity_type == "issue" && it.entity_id == i.id }
        null
    }

    get("api/issues/{id}/links") {
        requireUser()
        val i = issue(int("id"))
        IssueLinksResp(links = issues.links[i.id].orEmpty(), providers = TRACKERS)
    }

    post("api/issues/{id}/push-external") {
        requireAdmin()
        val i = issue(int("id"))
        val provider = text("provider")
        if (provider !in TRACKERS) fail(422, "Unknown tracker: $provider")
        val list = issues.links.getOrPut(i.id) { mutableListOf() }
        if (list.any { it.provider == provider }) fail(409, "Already pushed to $provider")
        val n = ++issues.seq
        val key = when (provider) { "github", "gitlab" -> "torvavia/${i.app}#$n"; else -> "QA-$n" }
        val link = DefectLink(n, provider, key, "open", trackerUrl(provider, key), title = i.title)
        list += link
        enc(link)
    }

    post("api/issues/{id}/link-existing") {
        requireAdmin()
        val i = issue(int("id"))
        val provider = text("provider"); val key = text("key")
        if (provider !in TRACKERS) fail(422, "Unknown tracker: $provider")
        if (key.isEmpty()) fail(422, "A key is required")
        val list = issues.links.getOrPut(i.id) { mutableListOf() }
        if (list.any { it.provider == provider && it.key == key }) fail(409, "$key is already linked")
        val link = DefectLink(++issues.seq, provider, key, "open", trackerUrl(provider, key))
        list += link
        enc(link)
    }

    // The suggestion is worked out from what the report says: where (area, app), what (expected vs
    // actual) and how (the steps); the more of it there is, the surer the suggestion.
    post("api/issues/{id}/suggest-fix") {
        requireAdmin()
        val i = issue(int("id"))
        val known = listOf(i.area, i.steps, i.expected, i.actual).count { it.isNotBlank() }
        val conf = when { known == 4 -> "high"; known >= 2 -> "medium"; else -> "low" }
        val area = i.area.ifBlank { "app" }
        val slug = area.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_')
        val cause = "In ${i.app} / $area: expected \"${i.expected}\" but got \"${i.actual}\"."
        replace(i.copy(fix_suggestion = cause))
        buildJsonObject {
            put("confidence", conf)
            put("root_cause", cause)
            put("candidates", buildJsonArray {
                add(buildJsonObject { put("repo", "torvavia/${i.app}"); put("path", "src/$slug/${slug}_controller.kt") })
                add(buildJsonObject { put("repo", "torvavia/${i.app}"); put("path", "src/$slug/${slug}_view.kt") })
            })
            put("change_plan", buildJsonArray {
                i.steps.lines().firstOrNull { it.isNotBlank() }?.let { add(JsonPrimitive("Reproduce: ${it.trim()}")) }
                add(JsonPrimitive("Fix the $area handling so that: ${i.expected}"))
                add(JsonPrimitive("Add a regression test for #${i.id}"))
            })
        }
    }

    post("api/issues/{id}/approve-fix") {
        requireAdmin()
        val i = issue(int("id"))
        val approved = (body["approved"] as? JsonPrimitive)?.booleanOrNull ?: fail(422, "approved must be true or false")
        replace(i.copy(fix_approved = if (approved) 1 else 0))
        null
    }

    get("api/comments") {
        requireUser()
        val id = q("entity_id").toIntOrNull() ?: fail(422, "entity_id is required")
        CommentsResp(issues.comments.filter { it.entity_type == q("entity_type") && it.entity_id == id })
    }

    post("api/comments") {
        val u = requireUser()
        val type = text("entity_type")
        val id = text("entity_id").toIntOrNull() ?: fail(422, "entity_id is required")
        val text = text("body")
        if (text.isEmpty()) fail(422, "A comment needs text")
        if (type == "issue") issue(id)
        val c = Comment(++issues.seq, type, id, u.email, u.name, text, created_at = now())
        issues.comments += c
        enc(c)
    }

    delete("api/comments/{id}") {
        val u = requireUser()
        val c = issues.comments.firstOrNull { it.id == int("id") } ?: fail(404, "No such comment")
        if (u.role != "admin" && !c.author.equals(u.email, true)) fail(403, "Only the author or an admin can delete a comment")
        issues.comments.remove(c)
        null
    }

    get("api/fields") {
        requireUser()
        FieldsResp(fieldsFor(q("entity"), q("app")), if (q("entity") == "issue") ISSUE_STATUSES else emptyList())
    }

    get("api/testers") {
        requireUser()
        TestersResp(db.users.map { Tester(it.email, it.name, it.role) })
    }
}
