package com.torvavia.qa.ui.screens

/** Stable (no capture) lambda giving every tester a null content type. */
object TrackerNoContentType : (Any?) -> Any? { override fun invoke(o: Any?): Any? = null }
