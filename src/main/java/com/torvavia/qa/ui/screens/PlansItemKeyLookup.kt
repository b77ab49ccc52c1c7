package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.Plan

/** Maps a list index to the key of the plan at that index. */
class PlansItemKeyLookup(
    private val items: List<Plan>,
    private val key: (Plan) -> Any,
) : (Int) -> Any {
    /**
     * The index must lie within items or this throws. Lazy lists reject duplicate keys.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
