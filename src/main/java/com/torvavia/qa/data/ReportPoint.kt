/*
 * Holds one decodable point of report data: text fields identifying it, optional numeric series
 * values, and a derived display name.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing a key still decodes, leaving blank text or a null
 * number for that series.
 */
@Serializable
data class ReportPoint(
    val day: String = "",
    val label: String = "",
    val date: String = "",
    val remaining: Double? = null,
    val ideal: Double? = null,
    val total: Double? = null,
    val done: Double? = null,
    val completed: Double? = null,
    val opened: Double? = null,
    val closed: Double? = null,
    val open: Double? = null,
    val created: Double? = null,
    val resolved: Double? = null,
    val executed: Double? = null,
    val passed: Double? = null,
    val failed: Double? = null,
    val count: Double? = null,
    val value: Double? = null,
) {
    // First non-blank of label, day; falls back to date.
    val name: String
        get() = label.ifBlank { day }.ifBlank { date }
}
