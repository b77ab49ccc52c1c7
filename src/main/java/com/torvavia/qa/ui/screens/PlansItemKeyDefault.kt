package com.torvavia.qa.ui.screens

/** Default per-item value for the plans list: always null. */
object PlansItemKeyDefault : (Any?) -> Any? {
    /**
     * The argument is ignored, so every index gets null.
     */
    override fun invoke(index: Any?): Any? = null
}
