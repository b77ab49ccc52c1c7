package com.torvavia.qa.ui.screens

/** Maps an item index to the content type of the item at that index. */
internal class MilestoneItemsContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * index must lie within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
