/*
 * Holds a list of versions that defaults to empty when the field is absent.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable data class VersionsResp(val versions: List<FeatureVersion> = emptyList())
