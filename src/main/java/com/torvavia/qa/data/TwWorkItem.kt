/*
 * Value record of one test case, holding its identity, run, sign-off and approval details,
 * duration and steps.
 */
package com.torvavia.qa.data

/**
 * Data-class equality compares every field, including the evidence and step lists.
 */
data class TwWorkItem(
    val id: Int, val featureId: Int, val tcNo: String, val name: String, val app: String,
    val priority: String, val status: String, val runId: Int,
    val tester: String, val signoffBy: String, val signoffAt: String, val signoffNote: String,
    val signoffEvidence: List<String>,
    val approvedBy: String, val approvedAt: String, val approvalNote: String,
    val durationMin: Double,
    val steps: List<TwWorkStep>
)
