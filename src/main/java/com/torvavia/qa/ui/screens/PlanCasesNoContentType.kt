package com.torvavia.qa.ui.screens

// Default content type for lazy list items: none.
object PlanCasesNoContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
