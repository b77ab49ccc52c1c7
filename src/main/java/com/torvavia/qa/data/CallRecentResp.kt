/*
 * Serializable wrapper for a list of call log rows, empty when the field is absent.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class CallRecentResp(val calls: List<CallLogRow> = emptyList())
