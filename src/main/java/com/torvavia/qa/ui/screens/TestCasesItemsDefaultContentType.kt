package com.torvavia.qa.ui.screens

// Default content type for list items: none
object TestCasesItemsDefaultContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all items in one shared content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
