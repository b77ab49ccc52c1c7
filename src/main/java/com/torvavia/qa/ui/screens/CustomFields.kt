/*
 * Renders input controls for a list of custom field definitions and keeps every value as a string
 * in one SnapshotStateMap keyed by field key, with multiselect choices held as comma-joined text.
 * prefillCustomValues loads that map from stored JSON, firstMissingRequired checks it, and
 * buildCustomValues turns it back into a JSON object, so all three share the map the inputs edit.
 * CustomValuesView reads stored JSON directly and never touches the map.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavia.qa.data.CustomField
import com.torvavia.qa.ui.theme.QaColors
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Module custom fields. Rendered on create/edit forms and read back on detail.
 * Values are kept as loose strings in the form state (CSV for multi-values)
 * and serialized into the record's `custom_values` object.
 */
@Composable
internal fun CustomFieldInputs(fields: List<CustomField>, values: SnapshotStateMap<String, String>) {
    // With no fields nothing is drawn, not even the heading.
    if (fields.isEmpty()) return
    Column(Modifier.fillMaxWidth()) {
        Text("Custom fields", fontSize = 13.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 12.dp, bottom = 2.dp))
        for (field in fields) {
            // A blank label falls back to the key, and required fields get " *": label "" with key
            // "sku" gives "sku *".
            val label = field.label.ifBlank { field.key } + if (field.required) " *" else ""
            // Any type other than the five named here falls through to a single-line text field.
            when (field.field_type) {
                "select" -> {
                    Text(label, color = QaColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                    val current = values[field.key].orEmpty()
                    // The "—" option stores an empty string, which shows as "Choose…" and is
                    // omitted by buildCustomValues.
                    FilterMenu(label, current.ifEmpty { "Choose…" },
                        listOf("" to "—") + field.options.map { it to it },
                        Modifier.fillMaxWidth()) { values[field.key] = it }
                }
                "multiselect" -> {
                    Text(label, color = QaColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                    // The CSV is parsed into a set, so "a, b,,a" gives {a, b}, dropping blanks and
                    // duplicates.
                    val selected = values[field.key].orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        for (opt in field.options) {
                            // Each toggle rewrites the whole CSV from the set, and a newly picked
                            // option is appended last.
                            FilterChip(selected = opt in selected, onClick = {
                                val next = if (opt in selected) selected - opt else selected + opt
                                values[field.key] = next.joinToString(",")
                            }, label = { Text(opt, fontSize = 12.sp) })
                        }
                    }
                }
                "number" -> OutlinedTextField(
                    value = values[field.key].orEmpty(), onValueChange = { values[field.key] = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    label = { Text(label) }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                "date" -> OutlinedTextField(
                    value = values[field.key].orEmpty(), onValueChange = { values[field.key] = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    label = { Text("$label (YYYY-MM-DD)") }, singleLine = true,
                )
                "textarea" -> OutlinedTextField(
                    value = values[field.key].orEmpty(), onValueChange = { values[field.key] = it },
                    modifier = Modifier.fillMaxWidth().height(90.dp).padding(top = 8.dp),
                    label = { Text(label) },
                )
                else -> OutlinedTextField(
                    value = values[field.key].orEmpty(), onValueChange = { values[field.key] = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    label = { Text(label) }, singleLine = true,
                )
            }
        }
    }
}

/** Pre-fill form state from a record's stored JSON values. */
internal fun prefillCustomValues(fields: List<CustomField>, stored: JsonObject?, into: SnapshotStateMap<String, String>) {
    // A null object leaves the map as it is, and entries for keys absent from stored are kept.
    if (stored == null) return
    for (field in fields) {
        val el = stored[field.key] ?: continue
        // Arrays become CSV to match the multiselect form, with JSON nulls dropped; an object
        // value falls back to "" through runCatching.
        val str = if (el is JsonArray) el.jsonArray.mapNotNull { it.jsonPrimitive.contentOrNull }.joinToString(",")
        else runCatching { el.jsonPrimitive.contentOrNull }.getOrNull() ?: ""
        // Blank results are skipped so they don't overwrite existing entries.
        if (str.isNotBlank()) into[field.key] = str
    }
}

/** Serialize form state to the custom_values JSON object. Blank fields are omitted. */
internal fun buildCustomValues(fields: List<CustomField>, values: Map<String, String>): JsonObject = buildJsonObject {
    for (field in fields) {
        // Missing and whitespace-only values trim to empty and are skipped, so blank fields never
        // reach the JSON.
        val raw = values[field.key]?.trim().orEmpty()
        if (raw.isEmpty()) continue
        when (field.field_type) {
            "multiselect" -> put(field.key, JsonArray(raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }.map { JsonPrimitive(it) }))
            "number" -> {
                // Numeric text is stored as a Double, so "12" becomes 12.0; text that fails to
                // parse is kept as a string rather than dropped.
                val n = raw.toDoubleOrNull()
                if (n != null) put(field.key, JsonPrimitive(n)) else put(field.key, JsonPrimitive(raw))
            }
            else -> put(field.key, JsonPrimitive(raw))
        }
    }
}

/** First required field that is not filled, or null if all are. */
internal fun firstMissingRequired(fields: List<CustomField>, values: Map<String, String>): CustomField? =
    fields.firstOrNull { it.required && values[it.key].isNullOrBlank() }

/** Read-only rendering of a record's stored custom values, labeled by field. */
@Composable
internal fun CustomValuesView(fields: List<CustomField>, values: JsonObject?) {
    // A null or empty object renders nothing.
    if (values == null || values.isEmpty()) return
    // Maps each key to its display label, falling back to the key when the label is blank.
    val byKey = fields.associate { it.key to (it.label.ifBlank { it.key }) }
    Column(Modifier.padding(top = 8.dp)) {
        Text("Custom fields", fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = QaColors.muted)
        // Iterates the stored keys rather than the field list, so values without a matching
        // definition still show under their raw key.
        for ((k, el) in values) {
            // Arrays are joined with ", ", and non-primitive values such as objects fall back to
            // their JSON text.
            val str = if (el is JsonArray) el.jsonArray.mapNotNull { it.jsonPrimitive.contentOrNull }.joinToString(", ")
            else runCatching { el.jsonPrimitive.contentOrNull }.getOrNull() ?: el.toString()
            // Blank values are not shown.
            if (str.isNotBlank()) Text("${byKey[k] ?: k}: $str", fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp))
        }
    }
}
