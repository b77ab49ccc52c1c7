package com.torvavia.qa.ui.screens

import kotlin.jvm.internal.Lambda

// Default key selector for lazy list items: always yields no key.
object PlanCasesItemsDefault1 : Lambda<Nothing?>(1), (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
