/*
 * Holds a serialized notification, with defaults for absent keys, and maps its entity type and id
 * to a route.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class Notification(
    val id: Int = 0,
    val type: String = "",
    val title: String = "",
    val body: String = "",
    val message: String = "",
    val entity_type: String = "",
    val entity_id: Int = 0,
    val read: Boolean = false,
    val is_read: Boolean = false,
    val created_at: String = "",
    val url: String = "",
    val link: String = "",
) {
    /**
     * Read if either flag is true.
     */
    val unread get() = !read && !is_read
    /**
     * A blank body falls back to message.
     */
    val text get() = body.ifBlank { message }

    fun route(): String? {
        val e = entity_type.lowercase()
        // The default id 0 gives no route.
        if (entity_id <= 0) return null
        // The first substring match wins: type "bug_run" with id 5 gives issue/5.
        return when {
            "issue" in e || "bug" in e -> "issue/$entity_id"
            "run" in e -> "report/$entity_id"
            "feature" in e || "case" in e || "testcase" in e -> "case/$entity_id"
            "plan" in e || "assignment" in e -> "plan/$entity_id"
            else -> null
        }
    }
}
