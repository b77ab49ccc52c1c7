package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.Feature

// Maps a lazy list index to the key of the feature at that position.
class PlanCasesItemKey(private val key: (Feature) -> Any, private val items: List<Feature>) : (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
