package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.ChatMsg
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.asObjOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Stable (msg, scope, state) receiver for `onReact`: reacts to the message with an emoji. */
internal class ReactAction(
    private val msg: ChatMsg,
    private val scope: CoroutineScope,
    private val messages: MutableState<List<ChatMsg>>,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        scope.launch {
            val r = runCatching {
                Net.api.chatReact(buildJsonObject { put("id", msg.id); put("emoji", emoji) })
            }.getOrNull()
            // The server answers the message with its reactions, which replaces the listed copy.
            val updated = r?.takeIf { it.isSuccessful }?.body()?.let { asObjOrNull(it["message"]) }
                ?.let { chatMsgOf(it) } ?: return@launch
            messages.value = messages.value.map { if (it.id == updated.id) updated else it }
        }
    }
}
