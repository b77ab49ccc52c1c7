/*
 * Wraps a list of daily trend points; a missing points key decodes as empty.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class TrendResp(val points: List<TrendPoint> = emptyList())
