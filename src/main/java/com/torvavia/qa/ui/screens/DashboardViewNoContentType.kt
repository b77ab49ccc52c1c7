package com.torvavia.qa.ui.screens

// Returns null for any widget in the dashboard widget list.
object DashboardViewNoContentType : Function1<Any?, Any?> {
  /**
   * Every item gets null, whatever value is passed in.
   */
  override fun invoke(item: Any?): Nothing? = null
}
