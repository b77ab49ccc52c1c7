package com.torvavia.qa.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** One agent row on the credits leaderboard. */
@Serializable
data class CreditRow(
    val agent_email: String = "",
    val agent_name: String = "",
    val total_credits: Int = 0,
    val cases_approved: Int = 0,
    val avg_credits: Double = 0.0,
)

/**
 * A missing or non-primitive value reads as "". A JSON null is a primitive whose content is the
 * text "null", so it comes back as that text.
 */
private fun JsonObject.strv(key: String): String =
    runCatching { (this[key] as? JsonPrimitive)?.content.orEmpty() }.getOrDefault("")
/**
 * Quoted and bare numbers both parse ("12" and 12 give 12.0). Missing or unparseable values give
 * 0.0.
 */
private fun JsonObject.numv(key: String): Double =
    runCatching { (this[key] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: 0.0 }.getOrDefault(0.0)
/**
 * Only "true" or "1", quoted or bare, count as true. Anything else or a missing key is false.
 */
private fun JsonObject.boolv(key: String): Boolean = runCatching {
    val c = (this[key] as? JsonPrimitive)?.content
    c == "true" || c == "1"
}.getOrDefault(false)

/** The element itself if it is an array, else the [preferred] array field, else the first array field. */
private fun firstArray(el: JsonElement, preferred: String): JsonArray? = when (el) {
    is JsonArray -> el
    is JsonObject -> (el[preferred] as? JsonArray)
        ?: el.values.firstOrNull { it is JsonArray } as? JsonArray
    else -> null
}

/** Tolerant mapper: rows sit under `leaderboard`, or in the first array found. */
fun parseCreditRows(el: JsonElement): List<CreditRow> {
    // Input that is not an array, or an object with no array field, yields an empty list instead
    // of failing.
    val arr: JsonArray = firstArray(el, "leaderboard") ?: return emptyList()
    return arr.mapNotNull {
        // Non-object entries are dropped, so the result can be shorter than the array.
        val o = it as? JsonObject ?: return@mapNotNull null
        // Counts are truncated: total_credits 12.9 becomes 12.
        CreditRow(
            agent_email = o.strv("email"),
            agent_name = o.strv("name"),
            total_credits = o.numv("total_credits").toInt(),
            cases_approved = o.numv("cases_approved").toInt(),
            avg_credits = o.numv("avg_credits"),
        )
    }
}

/** One idle agent on the idle alert panel. */
data class IdleAlert(
    val email: String = "",
    val name: String = "",
    val idleMin: Double = 0.0,
    val longestIdleMin: Double = 0.0,
    val idleEvents: Int = 0,
    val continuousIdleMin: Double = 0.0,
    val punchedIn: Boolean = false,
)

/** Tolerant mapper: rows sit under `alerts`, or in the first array found. */
fun parseIdleAlerts(el: JsonElement): List<IdleAlert> {
    val arr: JsonArray = firstArray(el, "alerts") ?: return emptyList()
    return arr.mapNotNull {
        val o = it as? JsonObject ?: return@mapNotNull null
        val email = o.strv("email")
        IdleAlert(
            email = email,
            name = o.strv("name").ifEmpty { o.strv("email") },
            idleMin = o.numv("idle_min"),
            longestIdleMin = o.numv("longest_idle_min"),
            idleEvents = o.numv("idle_events").toInt(),
            continuousIdleMin = o.numv("continuous_idle_min"),
            punchedIn = o.boolv("punched_in"),
        )
    }
}
