package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.Feature

import kotlin.jvm.internal.Lambda

// Maps a lazy list index to the content type of the feature at that position.
class PlanCasesItemsDefault3(private val contentType: (Feature) -> Any?, private val items: List<Feature>) : Lambda<Any?>(1), (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
