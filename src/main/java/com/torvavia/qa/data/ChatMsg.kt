package com.torvavia.qa.data

/** One chat message of a thread. */
data class ChatMsg(
    val id: Int = 0,
    val pinned: Boolean = false,
)
