package com.torvavia.qa.data

/** A chat peer's presence. */
data class ChatPresence(
    val online: Boolean = false,
    val view: String = "",
    val lastSeenH: String = "",
)
