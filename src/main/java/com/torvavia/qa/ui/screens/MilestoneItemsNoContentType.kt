package com.torvavia.qa.ui.screens

/** Default content type for milestone items: none. */
internal object MilestoneItemsNoContentType : (Any?) -> Nothing? {
    /**
     * Every item maps to null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
