/*
 * Serializable catalog holding a list of groups, empty when the field is absent.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class Catalog(
    val groups: List<CatGroup> = emptyList()
)
