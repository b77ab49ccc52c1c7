package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.Dashboard

// Maps a list index to the content type of the dashboard at that index.
class DashboardsScreenContentTypeLambda(
  private val contentType: (Dashboard) -> Any?,
  private val items: List<Dashboard>,
) : Function1<Int, Any?> {
  /**
   * A null content type from contentType is passed through unchanged.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
