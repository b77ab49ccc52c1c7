package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.DashWidget

// Maps a list index to the key of the widget at that index.
class DashboardViewKeyLambda(
  private val key: (DashWidget) -> Any,
  private val items: List<DashWidget>,
) : Function1<Int, Any> {
  /**
   * Throws IndexOutOfBoundsException when index falls outside the items list.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
