/*
 * One step of a work item, with its own status, note and evidence.
 */
package com.torvavia.qa.data

data class TwWorkStep(val title: String, val status: String, val note: String, val evidence: List<String>)
