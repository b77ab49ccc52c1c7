package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/** Coverage detail for one requirement, with its linked cases and issues. */
@Serializable
data class RequirementDetail(
    val id: Int = 0, val app: String = "", val title: String = "", val description: String = "",
    val status: String = "draft", val ext_ref: String = "", val source_url: String = "",
    val case_count: Int = 0, val coverage_pct: Double = 0.0, val open_issue_count: Int = 0,
    val gap: Boolean = false,
    /** Nested base row; when absent, [req] builds one from the flattened fields. */
    val requirement: Requirement? = null,
    val cases: List<ReqCase> = emptyList(),
    val issues: List<ReqIssue> = emptyList(),
) {
    /**
     * The nested row wins even when the flat fields disagree. The fallback is rebuilt on every
     * read, and its positional arguments must follow Requirement's parameter order.
     */
    val req: Requirement get() = requirement
        ?: Requirement(id, app, title, description, status, ext_ref, source_url, case_count, coverage_pct, open_issue_count, gap)
}
