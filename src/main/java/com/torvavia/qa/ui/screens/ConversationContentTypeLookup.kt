package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.ChatMsg

/** Stable (captures only [contentType] and [messages]) content-type lambda by item index. */
class ConversationContentTypeLookup(private val contentType: (ChatMsg) -> Any?, private val messages: List<ChatMsg>) : (Int) -> Any? {
    /**
     * Throws if i is outside messages, so indices must come from this same list.
     */
    override fun invoke(i: Int): Any? = contentType(messages[i])
}
