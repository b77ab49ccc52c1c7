package com.torvavia.qa.ui.screens

/**
 * Returns null for every item, so no item gets a key of its own.
 */
internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
