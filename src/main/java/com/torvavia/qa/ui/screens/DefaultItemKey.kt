package com.torvavia.qa.ui.screens

/**
 * Every item maps to a null key.
 */
object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
