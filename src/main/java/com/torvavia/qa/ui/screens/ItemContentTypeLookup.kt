package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.MyWorkItem

// Maps a list index to the content type of the item at that index.
class ItemContentTypeLookup(
    private val contentType: (MyWorkItem) -> Any?,
    private val items: List<MyWorkItem>
) : (Int) -> Any? {
    /**
     * item is an index; values outside items' range throw.
     */
    override fun invoke(item: Int): Any? = contentType(items[item])
}
