/*
 * Turns an item-based key function into an index-based lookup.
 */
package com.torvavia.qa.ui.screens

class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
