package com.torvavia.qa.ui.screens

// Maps a lazy list index to the key of the item at that index.
private class ItemKeyAt<T>(
    private val items: List<T>,
    private val key: (T) -> Any,
) : (Int) -> Any? {
    /**
     * i must be a valid index into items, or the lookup throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
