package com.torvavia.qa.ui.screens

// Maps a list index to the content type of the item at that index
class TestCasesItemsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {

    /**
     * index must be a valid index into items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
