package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.CandidateCase

/**
 * Default content type for [LinkCaseItem] rows: always null.
 */
object LinkCaseItemDefaultContentType : (CandidateCase) -> Any? {
    /**
     * Returning null for every candidate gives all rows one shared content type.
     */
    override fun invoke(p: CandidateCase): Any? = null
}
