package com.torvavia.qa.data

/** Per-tester aggregate row. */
data class TwTesterSummary(
    val email: String,
    val name: String,
    val runs: Int,
    val casesExecuted: Int,
    val signedOff: Int,
    val approved: Int,
    val rejected: Int,
    val passRatePct: Double,
    val avgMinutes: Double,
    val evidencePct: Double,
    val activeMin: Double,
    val lastActive: String,
)
