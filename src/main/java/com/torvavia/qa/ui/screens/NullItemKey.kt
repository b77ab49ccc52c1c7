package com.torvavia.qa.ui.screens

// Default content type for lazy list items: none.
private object NullItemKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
