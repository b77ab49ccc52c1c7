package com.torvavia.qa.ui.screens

// Default content type for lazy list items: none.
private object NullItemContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
