/*
 * Deserialized issue-links response; the defect links may arrive under either of two keys.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class IssueLinksResp(
    val links: List<DefectLink> = emptyList(),
    val items: List<DefectLink> = emptyList(),
    val providers: List<String> = emptyList(),
) {
    /**
     * Uses items only when links is empty, so the two lists are never merged.
     */
    val list: List<DefectLink> get() = if (links.isEmpty()) items else links
}
