/*
 * Holds one serializable test configuration, with defaults for every field, and builds a one-line
 * display label from it.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class TestConfig(
    val id: Int = 0,
    val name: String = "",
    val browser: String = "",
    val os: String = "",
    val device: String = "",
    val viewport: String = "",
    val notes: String = "",
    val is_default: Int = 0,
) {
    // Name (or "Config #id" when empty), followed by the non-blank environment details.
    fun getLabel(): String {
        val base = name.ifEmpty { "Config #$id" }
        val parts = listOf(browser, os, device, viewport).filter { it.isNotBlank() }
        // For example, name "Smoke", browser "Chrome", blank os and device, and viewport
        // "1280x720" give "Smoke · Chrome / 1280x720".
        return if (parts.isNotEmpty()) "$base · ${parts.joinToString(" / ")}" else base
    }
}
