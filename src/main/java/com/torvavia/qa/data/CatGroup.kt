/*
 * Serializable named group of apps; a missing app list decodes as empty.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class CatGroup(val name: String = "", val apps: List<CatApp> = emptyList())
