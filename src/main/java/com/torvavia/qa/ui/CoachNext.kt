/*
 * Describes one suggested next feature or test case and the reason it was suggested.
 */
package com.torvavia.qa.ui

data class CoachNext(
    val featureId: Int,
    val tcNo: String,
    val name: String,
    val app: String,
    val reason: String,
)
