/*
 * Adapts a per-Feature content-type function into a lookup by index into items, so index 2 yields
 * contentType(items[2]).
 */
package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.Feature

internal class ItemContentTypeOf(private val contentType: (Feature) -> Any?, private val items: List<Feature>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
