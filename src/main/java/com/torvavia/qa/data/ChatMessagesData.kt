/*
 * Holds a thread string with its messages, pinned messages and presence, all defaulting to empty
 * values.
 */
package com.torvavia.qa.data

data class ChatMessagesData(
    val thread: String = "",
    val messages: List<ChatMsg> = emptyList(),
    val pinned: List<ChatMsg> = emptyList(),
    val presence: ChatPresence = ChatPresence()
)
