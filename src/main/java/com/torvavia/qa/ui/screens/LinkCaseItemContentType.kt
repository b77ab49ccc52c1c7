package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.CandidateCase

/**
 * Content type for the [LinkCaseItem] row at an index, taken from [contentType] applied to that row's candidate.
 */
class LinkCaseItemContentType(
    private val contentType: (CandidateCase) -> Any?,
    private val candidates: List<CandidateCase>,
) : (Int) -> Any? {
    /**
     * index must be within candidates, otherwise the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(candidates[index])
}
