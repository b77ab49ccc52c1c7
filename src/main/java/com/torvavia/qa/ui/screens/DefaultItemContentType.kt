package com.torvavia.qa.ui.screens

/**
 * Every item maps to a null content type.
 */
object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
