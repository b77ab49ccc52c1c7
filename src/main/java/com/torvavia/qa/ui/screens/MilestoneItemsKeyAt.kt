package com.torvavia.qa.ui.screens

/** Maps an item index to the key of the item at that index. */
internal class MilestoneItemsKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * index must lie within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
