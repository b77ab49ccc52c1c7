package com.torvavia.qa.data

/** One chat message of a thread. */
data class ChatMsg(
    val id: Int = 0,
    val pinned: Boolean = false,
    val from: String = "",
    val fromName: String = "",
    val text: String = "",
    val attachments: List<ChatAttachment> = emptyList(),
    /** The message this one answers (0 = none), with its sender's name and text. */
    val replyToId: Int = 0,
    val replyName: String = "",
    val replyText: String = "",
    /** Emoji → the emails of those who reacted with it. */
    val reactions: Map<String, List<String>> = emptyMap(),
    val atH: String = "",
    val bot: Boolean = false,
)
