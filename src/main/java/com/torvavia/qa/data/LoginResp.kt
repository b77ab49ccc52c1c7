/*
 * Serializable login result, where every field has a default, so any key missing from the input
 * decodes as false or an empty string.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginResp(
    val ok: Boolean = false,
    val mfa_required: Boolean = false,
    val setup_required: Boolean = false,
    val ticket: String = "",
    val detail: String = ""
)
