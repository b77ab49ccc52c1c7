/*
 * Serializable user profile; missing fields default to empty strings, and the role defaults to
 * tester.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class WhoAmI(
    val email: String = "",
    val name: String = "",
    val role: String = "tester",
    val designation: String = "",
    val org: String = "",
) {
    /**
     * Exact, case-sensitive match, so "Admin" gives false.
     */
    val isAdmin: Boolean get() = role == "admin"
}
