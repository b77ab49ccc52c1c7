/*
 * Draws the message at a lazy-list index, building react, reply and pin-toggle action objects that
 * share the captured coroutine scope and mutable states, then handing them with the normalized
 * user email to MessageBubble.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.torvavia.qa.data.ChatMsg
import com.torvavia.qa.data.ChatPresence
import com.torvavia.qa.data.WhoAmI
import kotlinx.coroutines.CoroutineScope
import java.util.Locale

/** Item renderer for the messages list. */
class ConversationItem(
    private val messages: List<ChatMsg>,
    private val me: WhoAmI,
    private val scope: CoroutineScope,
    private val messagesState: MutableState<List<ChatMsg>>,
    private val replyTo: MutableState<ChatMsg?>,
    private val thread: String,
    private val pinned: MutableState<List<ChatMsg>>,
    private val presence: MutableState<ChatPresence?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        val m = messages[i]
        // The email is trimmed and lowercased with Locale.ROOT, so the result does not vary with
        // the device locale.
        val myEmailLower = me.email.trim().lowercase(Locale.ROOT)
        // These are keyed on m, so a changed message gets fresh actions instead of reusing ones
        // bound to the old message.
        val onReact = remember(scope, messagesState, m) { ReactAction(m, scope, messagesState) }
        val onReply = remember(replyTo, m) { ReplyAction(m, replyTo) }
        val onTogglePin = remember(scope, messagesState, thread, pinned, presence, m) { PinToggleAction(m, scope, messagesState, thread, pinned, presence) }
        MessageBubble(m, myEmailLower, onReact, onReply, onTogglePin)
    }
}
