package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.CandidateCase

/**
 * Key for the [LinkCaseItem] row at [index], taken from [key] applied to that row's candidate.
 */
class LinkCaseItemKey(
    private val key: (CandidateCase) -> Any,
    private val candidates: List<CandidateCase>,
) : (Int) -> Any {
    /**
     * index must be within candidates or the lookup throws; keys must be unique per row.
     */
    override fun invoke(index: Int): Any = key(candidates[index])
}
