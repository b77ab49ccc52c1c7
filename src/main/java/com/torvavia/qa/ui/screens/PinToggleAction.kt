/*
 * Binds one message and its thread states into a no-argument callback that asks doPin to flip that
 * message's pin flag.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.ChatMsg
import com.torvavia.qa.data.ChatPresence
import kotlinx.coroutines.CoroutineScope

/** Stable (msg, thread, state, presence) receiver for `onTogglePin`. */
internal class PinToggleAction(
    private val msg: ChatMsg,
    private val scope: CoroutineScope,
    private val messages: MutableState<List<ChatMsg>>,
    private val thread: String,
    private val pinned: MutableState<List<ChatMsg>>,
    private val presence: MutableState<ChatPresence?>,
) : () -> Unit {
    override fun invoke() {
        // Passes the negated current flag, so a pinned message is unpinned and an unpinned one is
        // pinned.
        doPin(scope, messages, thread, pinned, presence, msg.id, !msg.pinned)
    }
}
