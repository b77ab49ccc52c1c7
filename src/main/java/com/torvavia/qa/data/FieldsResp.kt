package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/** Response body: { fields, statuses }. */
@Serializable
data class FieldsResp(
    val fields: List<CustomField> = emptyList(),
    val statuses: List<String> = emptyList(),
)
