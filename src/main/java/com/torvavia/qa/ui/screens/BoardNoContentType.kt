package com.torvavia.qa.ui.screens

// Default content type for board items: none.
internal object BoardNoContentType : Function1<Any?, Nothing?> {
    /**
     * The item is ignored, so every item gets the same null type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
