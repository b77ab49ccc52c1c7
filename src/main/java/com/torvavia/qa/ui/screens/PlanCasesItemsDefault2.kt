package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.Feature

import kotlin.jvm.internal.Lambda

// Maps a lazy list index to the key of the feature at that position.
class PlanCasesItemsDefault2(private val key: (Feature) -> Any, private val items: List<Feature>) : Lambda<Any>(1), (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
