package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.DashWidget

// Maps a list index to the content type of the widget at that index.
class DashboardViewContentTypeLambda(
  private val contentType: (DashWidget) -> Any?,
  private val items: List<DashWidget>,
) : Function1<Int, Any?> {
  /**
   * A null content type from contentType is passed through unchanged.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
