/*
 * Serializable wrapper for a tester list; a missing list decodes empty.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class TestersResp(val testers: List<Tester> = emptyList())
