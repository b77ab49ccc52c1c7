package com.torvavia.qa.ui.screens

// Returns null for any dashboard in the dashboard list.
object DashboardsScreenNoContentType : Function1<Any?, Any?> {
  /**
   * Every item gets null, whatever value is passed in.
   */
  override fun invoke(item: Any?): Nothing? = null
}
