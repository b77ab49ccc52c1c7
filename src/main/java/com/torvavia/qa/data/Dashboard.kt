package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * A configured dashboard. [label] prefers name, then title, and falls back to "Dashboard #id" if both are blank.
 */
@Serializable
data class Dashboard(
    val id: Int = 0,
    val name: String = "",
    val title: String = "",
    val description: String = "",
    val widgets: List<DashWidget> = emptyList(),
) {
    /**
     * Whitespace-only names count as blank, so name "  ", title "" and id 7 give "Dashboard #7".
     */
    val label: String get() = name.ifBlank { title }.ifBlank { "Dashboard #$id" }
}
