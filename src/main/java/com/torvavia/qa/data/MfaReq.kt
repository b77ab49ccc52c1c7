/*
 * Serializable request in which only ticket is required; both code fields may be omitted.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable data class MfaReq(val ticket: String, val code: String = "", val recovery_code: String = "")
