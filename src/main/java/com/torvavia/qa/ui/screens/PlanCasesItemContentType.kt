package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.Feature

// Maps a lazy list index to the content type of the feature at that position.
class PlanCasesItemContentType(private val contentType: (Feature) -> Any?, private val items: List<Feature>) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
