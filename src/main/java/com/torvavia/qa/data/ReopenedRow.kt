/*
 * Holds one flat record of ids, names, notes and sign-off fields, with snake_case property names
 * used directly as the serialized keys.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization decoding accepts input with missing keys.
 */
@Serializable
data class ReopenedRow(
    val id:            Int     = 0,
    val feature_id:    Int     = 0,
    val feature_name:  String  = "",
    val app:           String  = "",
    val reopen_note:   String  = "",
    val reopened_by:   String  = "",
    val reopened_at:   String  = "",
    val approved_by:   String  = "",
    val approved_at:   String  = "",
    val signoff_by:    String  = ""
)
