/*
 * Serializable request body holding the email and password sent for a login call.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginReq(val email: String, val password: String)
