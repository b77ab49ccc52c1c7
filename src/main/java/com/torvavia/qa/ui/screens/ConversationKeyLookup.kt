package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.ChatMsg

/** Stable (captures only [key] and [messages]) key lambda by item index. */
class ConversationKeyLookup(private val key: (ChatMsg) -> Any, private val messages: List<ChatMsg>) : (Int) -> Any {
    /**
     * Throws if i is outside messages, so indices must come from this same list.
     */
    override fun invoke(i: Int): Any = key(messages[i])
}
