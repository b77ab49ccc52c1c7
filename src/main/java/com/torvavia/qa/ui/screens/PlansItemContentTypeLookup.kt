package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.Plan

/** Maps a list index to the content type of the plan at that index. */
class PlansItemContentTypeLookup(
    private val items: List<Plan>,
    private val contentType: (Plan) -> Any?,
) : (Int) -> Any? {
    /**
     * The index must lie within items or this throws. A null type is allowed.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
