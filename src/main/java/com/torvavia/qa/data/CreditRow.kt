package com.torvavia.qa.data

/** One tester's approved credits and approved case count. */
data class CreditRow(
  val email: String = "",
  val name: String = "",
  val totalCredits: Int = 0,
  val casesApproved: Int = 0,
  val avgCredits: Double = 0.0,
)
