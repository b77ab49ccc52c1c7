/*
 * Serializable holder for a single assignee string.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * The assignee key may be absent when decoding.
 */
@Serializable
data class AssignReq(val assignee: String = "")
