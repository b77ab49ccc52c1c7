/*
 * Holds a baseline comparison as added, removed and changed counts, plus DiffItem lists for each
 * kind and a separate combined list.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding input that omits a field gives a zero count or an empty
 * list.
 */
@Serializable
data class BaselineDiff(
    val added: Int = 0,
    val removed: Int = 0,
    val changed: Int = 0,
    val added_items: List<DiffItem> = emptyList(),
    val removed_items: List<DiffItem> = emptyList(),
    val changed_items: List<DiffItem> = emptyList(),

    val items: List<DiffItem> = emptyList()
)
