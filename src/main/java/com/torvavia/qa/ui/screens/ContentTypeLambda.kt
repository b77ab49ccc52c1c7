/*
 * Turns an item-based content type function into an index-based one.
 */
package com.torvavia.qa.ui.screens

class ContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
