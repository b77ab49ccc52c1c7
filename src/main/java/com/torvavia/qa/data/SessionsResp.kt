/*
 * Decodes a sessions list; an absent sessions field yields an empty list.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable data class SessionsResp(val sessions: List<ExpSession> = emptyList())
