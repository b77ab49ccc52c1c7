package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.ChatMsg

/** Stable (msg, replyTo) receiver for `onReply`: the composer then answers this message. */
internal class ReplyAction(
    private val msg: ChatMsg,
    private val replyTo: MutableState<ChatMsg?>,
) : () -> Unit {
    override fun invoke() { replyTo.value = msg }
}
