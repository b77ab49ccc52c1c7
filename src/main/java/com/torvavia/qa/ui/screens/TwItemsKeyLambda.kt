/*
 * Maps an index to the key of that item using the captured list; an out-of-range index throws.
 */
package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.TwWorkItem

class TwItemsKeyLambda(
    private val key: (TwWorkItem) -> Any,
    private val items: List<TwWorkItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
