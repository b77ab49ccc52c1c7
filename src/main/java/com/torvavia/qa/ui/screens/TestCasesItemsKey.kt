package com.torvavia.qa.ui.screens

// Maps a list index to the key of the item at that index
class TestCasesItemsKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {

    /**
     * Compose lazy lists reject duplicate keys, so key must give each item a distinct value; i
     * must be a valid index into items.
     */
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
