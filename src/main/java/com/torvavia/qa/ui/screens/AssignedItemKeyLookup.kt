package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.MyWorkItem

// Maps a list index to the key of the item at that index.
class AssignedItemKeyLookup(
    private val key: (MyWorkItem) -> Any,
    private val items: List<MyWorkItem>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when idx is outside 0 until items.size.
     */
    override fun invoke(idx: Int): Any = key(items[idx])
}
