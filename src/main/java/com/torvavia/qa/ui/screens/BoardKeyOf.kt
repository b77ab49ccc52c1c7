/*
 * Turns a per-issue key function into an index-based one via items[idx].
 */
package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.Issue

internal class BoardKeyOf(
    val key: (Issue) -> Any?,
    val items: List<Issue>,
) : Function1<Int, Any?> {
    override fun invoke(idx: Int): Any? = key(items[idx])
}
