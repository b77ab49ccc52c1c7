/*
 * Turns a per-Feature key function into a key lookup by position in items.
 */
package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.Feature

private class ItemKeyOf(private val key: (Feature) -> Any, private val items: List<Feature>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
