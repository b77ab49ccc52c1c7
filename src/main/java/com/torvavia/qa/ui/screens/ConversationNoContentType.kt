package com.torvavia.qa.ui.screens

/** Stable (no capture) lambda giving every message a null content type. */
object ConversationNoContentType : (Any?) -> Any? { override fun invoke(m: Any?): Any? = null }
