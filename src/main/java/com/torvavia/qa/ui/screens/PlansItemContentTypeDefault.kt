package com.torvavia.qa.ui.screens

/** Default per-item value for the plans list: always null. */
object PlansItemContentTypeDefault : (Any?) -> Any? {
    /**
     * The argument is ignored, so every index gets null.
     */
    override fun invoke(index: Any?): Any? = null
}
