/*
 * Serializable case entry that exposes one identifier drawn from two fields.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class CandidateCase(val feature_id: Int = 0, val id: Int = 0, val name: String = "", val app: String = "", val priority: String = "") {
    /**
     * A zero feature_id falls back to id: feature_id 0 with id 7 gives 7.
     */
    val caseId: Int get() = if (feature_id != 0) feature_id else id
}
