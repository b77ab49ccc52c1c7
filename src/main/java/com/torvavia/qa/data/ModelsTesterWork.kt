/*
 * Turns loosely typed JSON responses into tester summaries, work items with their steps, and the
 * results of bulk approval and verification. Each public parser takes a possibly null root, finds
 * its array by key, skips elements that are not objects and hands each remaining object to a
 * private per-record parser. Fields are read through small accessors that treat JSON null and
 * wrong types as absent. Several fields try alternative keys and keep the first non-blank value.
 */
package com.torvavia.qa.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

// Tolerant parsers for the Testers-Work endpoints. Responses are read as loose
// `JsonObject`s (not class-mapped), so a missing or mistyped field falls back
// to a default instead of throwing.

private fun JsonObject.el(key: String): JsonElement? = this[key]?.takeIf { it !is JsonNull }
/**
 * Takes a primitive's content, including a number's text form; objects, arrays and nulls yield
 * def.
 */
private fun JsonObject.str(key: String, def: String = ""): String =
    (el(key) as? JsonPrimitive)?.contentOrNull ?: def
private fun JsonObject.num(key: String, def: Double = 0.0): Double =
    (el(key) as? JsonPrimitive)?.doubleOrNull ?: def
/**
 * Rounds half up via Math.round, so 2.5 becomes 3; a non-numeric value gives def.
 */
private fun JsonObject.int(key: String, def: Int = 0): Int = Math.round(num(key, def.toDouble())).toInt()
private fun JsonObject.obj(key: String): JsonObject? = el(key) as? JsonObject
private fun JsonObject.arr(key: String): JsonArray? = el(key) as? JsonArray

/** Evidence links may arrive as a JSON array or as a whitespace-separated
 *  string. Normalise both to a clean list. */
private fun JsonObject.evidenceList(key: String): List<String> {
    // Unlike the other accessors this reads the raw element, so JSON null falls through to str and
    // ends as an empty list.
    val el = this[key] ?: return emptyList()
    if (el is JsonArray) {
        return el.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.filter { it.isNotBlank() }
    }
    // For example "a.png  b.png" yields two links, and an all-whitespace string yields none.
    return this.str(key).split(Regex("\\s+")).map { it.trim() }.filter { it.isNotEmpty() }
}

/**
 * Ids may arrive as floats, so 7.0 becomes 7; non-numeric entries are dropped.
 */
private fun JsonArray?.idList(): List<Int> =
    this?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull?.let { d -> Math.round(d).toInt() } } ?: emptyList()

private fun parseTester(o: JsonObject) = TwTesterSummary(
    email = o.str("email"),
    name = o.str("name").ifBlank { o.str("email") },
    runs = o.int("runs"),
    casesExecuted = o.int("cases_executed"),
    signedOff = o.int("signed_off"),
    approved = o.int("approved"),
    rejected = o.int("rejected"),
    passRatePct = o.num("pass_rate_pct"),
    avgMinutes = o.num("avg_minutes"),
    evidencePct = o.num("evidence_pct"),
    activeMin = o.num("active_min"),
    lastActive = o.str("last_active"),
)

fun parseTwSummary(root: JsonObject?): List<TwTesterSummary> =
    root?.arr("testers")?.mapNotNull { (it as? JsonObject)?.let(::parseTester) } ?: emptyList()

private fun parseStep(o: JsonObject): TwWorkStep {
    // Step values come from a nested result object when present, otherwise from the step itself.
    val r = o.obj("result")
    return TwWorkStep(
        title = o.str("title").ifBlank { o.str("name") }.ifBlank { o.str("step") },
        status = (r?.str("status") ?: "").ifBlank { o.str("status") },
        note = (r?.str("note") ?: "").ifBlank { o.str("note") },
        evidence = r?.evidenceList("evidence")?.ifEmpty { null } ?: o.evidenceList("evidence"),
    )
}

private fun parseItem(o: JsonObject): TwWorkItem {
    // Steps come from the first of these keys holding an array; a key holding another type is
    // passed over.
    val stepsArr = o.arr("steps") ?: o.arr("step_results") ?: o.arr("results") ?: o.arr("step_verdicts")
    return TwWorkItem(
        id = o.int("id"),
        featureId = o.int("feature_id"),
        tcNo = o.str("tc_no").ifBlank { val fid = o.int("feature_id"); if (fid > 0) "TC-%04d".format(fid) else "" },
        name = o.str("name").ifBlank { o.str("feature_name") },
        app = o.str("app"),
        priority = o.str("priority"),
        status = o.str("status"),
        runId = o.int("run_id"),
        tester = o.str("tester").ifBlank { o.str("signoff_by") },
        signoffBy = o.str("signoff_by"),
        signoffAt = o.str("signoff_at"),
        signoffNote = o.str("signoff_note"),
        signoffEvidence = o.evidenceList("signoff_evidence"),
        approvedBy = o.str("approved_by"),
        approvedAt = o.str("approved_at"),
        approvalNote = o.str("approval_note"),
        durationMin = o.num("duration_min"),
        steps = stepsArr?.mapNotNull { (it as? JsonObject)?.let(::parseStep) } ?: emptyList(),
    )
}

fun parseTwItems(root: JsonObject?): List<TwWorkItem> =
    root?.arr("items")?.mapNotNull { (it as? JsonObject)?.let(::parseItem) } ?: emptyList()

fun parseTwBulkResult(root: JsonObject?): TwBulkResult {
    val approved = root?.arr("approved").idList()
    val failed = root?.arr("failed")?.mapNotNull { el ->
        val o = el as? JsonObject ?: return@mapNotNull null
        // Entries are keyed by review_id when it is non-null, else by id; a missing id becomes 0.
        val key = if (o.el("review_id") != null) "review_id" else "id"
        // The reason tries error, then reason, then the literal "failed".
        val reason = o.str("error").ifBlank { o.str("reason") }.ifBlank { "failed" }
        o.int(key) to reason
    } ?: emptyList()
    return TwBulkResult(
        approved = approved,
        failed = failed,
        approvedCount = root?.int("approved_count", approved.size) ?: approved.size,
        failedCount = root?.int("failed_count", failed.size) ?: failed.size,
    )
}

fun parseTwVerifyResult(root: JsonObject?): TwVerifyResult {
    val approved = root?.arr("approved").idList()
    val reassigned = root?.arr("reassigned")?.mapNotNull { el ->
        val o = el as? JsonObject ?: return@mapNotNull null
        // The preference is the reverse of bulk results: id before review_id, and reason before
        // error.
        val key = if (o.el("id") != null) "id" else "review_id"
        val reason = o.str("reason").ifBlank { o.str("error") }.ifBlank { "bounced to retest queue" }
        o.int(key) to reason
    } ?: emptyList()
    return TwVerifyResult(
        approved = approved,
        reassigned = reassigned,
        approvedCount = root?.int("approved_count", approved.size) ?: approved.size,
        reassignedCount = root?.int("reassigned_count", reassigned.size) ?: reassigned.size,
    )
}
