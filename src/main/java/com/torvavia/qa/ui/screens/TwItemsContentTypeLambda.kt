/*
 * Maps an index to the content type of that item by looking the item up in the captured list.
 */
package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.TwWorkItem

class TwItemsContentTypeLambda(
    private val contentType: (TwWorkItem) -> Any?,
    private val items: List<TwWorkItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
