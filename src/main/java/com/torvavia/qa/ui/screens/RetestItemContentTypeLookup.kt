package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.MyWorkItem

// Maps a list index to the content type of the item at that index.
class RetestItemContentTypeLookup(
    private val contentType: (MyWorkItem) -> Any?,
    private val items: List<MyWorkItem>
) : (Int) -> Any? {
    /**
     * An index outside items' range throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
