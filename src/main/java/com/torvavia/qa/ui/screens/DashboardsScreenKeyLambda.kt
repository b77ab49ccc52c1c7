package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.Dashboard

// Maps a list index to the key of the dashboard at that index.
class DashboardsScreenKeyLambda(
  private val key: (Dashboard) -> Any,
  private val items: List<Dashboard>,
) : Function1<Int, Any> {
  /**
   * Throws IndexOutOfBoundsException when index falls outside the items list.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
