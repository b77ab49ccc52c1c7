/*
 * Builds the chat route: a header with a back button and title, a row of tab chips, and one body
 * chosen from the tab and the open thread. Admins get a thread list fetched once, a conversation
 * view, and a live tracker polled every ten seconds; testers go straight to their own
 * conversation. A conversation polls every CHAT_POLL_MS for messages newer than the highest id it
 * holds, merges them by id, marks the thread read, and sends and pins through Net.api. The parsers
 * at the end turn server JSON into ChatMsg, ChatMessagesData and TrackerData, using empty lists
 * where arrays are missing.
 */
package com.torvavia.qa.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.torvavia.qa.call.CallController
import com.torvavia.qa.call.RecentCallsList
import com.torvavia.qa.data.ChatAttachment
import com.torvavia.qa.data.ChatMessagesData
import com.torvavia.qa.data.ChatMsg
import com.torvavia.qa.data.ChatPresence
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.TrackerData
import com.torvavia.qa.data.TrackerRun
import com.torvavia.qa.data.TrackerTester
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.data.asArrOrNull
import com.torvavia.qa.data.asObjOrNull
import com.torvavia.qa.data.errorText
import com.torvavia.qa.data.evidenceUrl
import com.torvavia.qa.data.fmtMin
import com.torvavia.qa.data.optInt
import com.torvavia.qa.data.optStr
import com.torvavia.qa.data.uploadShot
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.screens.ChatScreenLabels as L
import com.torvavia.qa.ui.theme.QaColors
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Delay between conversation polls; the tracker list uses its own ten-second delay.
 */
private const val CHAT_POLL_MS = 3000L

/**
 * Route "chat". Admins pick a tester's thread, watch the live tracker and call from it; testers talk
 * in their own thread with the admins. Both see their recent calls.
 */
@Composable
fun ChatScreen(me: WhoAmI, onBack: () -> Unit) {
    // One of "chat", "tracker" or "calls"; only admins are shown the tracker chip.
    var tab by remember { mutableStateOf("chat") }
    // Admins start on the thread list (null); a tester's own thread is "" until the server names it.
    var open by remember { mutableStateOf(if (me.isAdmin) null else "") }
    // Title shown while an admin has a thread open; set together with open when a thread is
    // picked.
    var openName by remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize()) {
        // Back closes an admin's open chat thread before it leaves the screen; testers and the
        // other tabs leave at once.
        Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Back leaves an admin's open thread first, then the screen.
            TextButton(
                onClick = { if (me.isAdmin && tab == "chat" && open != null) open = null else onBack() },
                content = L.backLabel,
            )
            // The title follows the same condition as back, so it names the thread exactly when
            // back would close it.
            Text(
                if (me.isAdmin && tab == "chat" && open != null) openName
                else if (me.isAdmin) "Chat & Live Tracker" else "Chat with admin",
                fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f),
            )
        }
        Row(Modifier.padding(horizontal = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(selected = tab == "chat", onClick = { tab = "chat" }, label = { Text("Chat") })
            if (me.isAdmin) {
                FilterChip(selected = tab == "tracker", onClick = { tab = "tracker" }, label = { Text("Live Tracker") })
            }
            FilterChip(selected = tab == "calls", onClick = { tab = "calls" }, label = { Text("Recent calls") })
        }
        when {
            // The tracker tab wins over any open thread; the thread stays open underneath and
            // shows again on returning to the chat tab.
            tab == "tracker" -> TrackerList { email, name -> CallController.startCall(email, name) }
            tab == "calls" -> Column(Modifier.padding(14.dp)) { RecentCallsList() }
            // A null thread means an admin's thread list is shown; picking a row sets the thread
            // id and its display name in one step.
            open == null -> ThreadList { thread, name -> open = thread; openName = name }
            else -> Conversation(me, open ?: "")
        }
    }
}

/** Admins: one thread per tester, with its last message and unread count. */
@Composable
private fun ThreadList(onOpen: (String, String) -> Unit) {
    // Null until the first successful load, which tells "not loaded yet" apart from an empty list.
    val threads = remember { mutableStateOf<List<JsonObject>?>(null) }
    val error = remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        // Fetched once on entry, with no refresh; a thrown exception becomes a null response and
        // shows "Network error".
        val r = runCatching { Net.api.chatThreads() }.getOrNull()
        if (r != null && r.isSuccessful) {
            // A missing or non-array "threads" field gives an empty list, and elements that are
            // not objects are dropped.
            threads.value = asArrOrNull(r.body()?.get("threads"))?.mapNotNull { asObjOrNull(it) } ?: emptyList()
        } else error.value = r?.let { errorText(it) } ?: "Network error"
    }
    if (error.value.isNotEmpty()) Text(error.value, color = QaColors.bad, modifier = Modifier.padding(14.dp))
    // Until the threads load, and after a failure, only the error text (if any) is shown.
    val list = threads.value ?: return
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items(list) { t ->
            val name = optStr(t, "name").ifBlank { optStr(t, "thread") }
            val unread = optInt(t, "unread")
            // The row hands its thread id and display name to onOpen, which sets ChatScreen's open
            // thread and title.
            QaCard(Modifier.clickable { onOpen(optStr(t, "thread"), name) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val p = chatPresenceOf(asObjOrNull(t["presence"]))
                    Text(if (p.online) "●" else "○", color = if (p.online) QaColors.ok else QaColors.muted)
                    Spacer(Modifier.width(6.dp))
                    Text(name, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    if (unread > 0) Text("$unread new", color = QaColors.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                val last = optStr(t, "last_text")
                if (last.isNotEmpty()) Text(last, color = QaColors.muted, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}

/** One thread: pinned bar, messages (new ones polled after the last id), reply/attachments, composer. */
@Composable
private fun Conversation(me: WhoAmI, initialThread: String) {
    // Launches sends, pins and uploads so they outlive a single click.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val messages = remember { mutableStateOf<List<ChatMsg>>(emptyList()) }
    val pinned = remember { mutableStateOf<List<ChatMsg>>(emptyList()) }
    val presence = remember { mutableStateOf<ChatPresence?>(null) }
    val replyTo = remember { mutableStateOf<ChatMsg?>(null) }
    val attachments = remember { mutableStateListOf<ChatAttachment>() }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    // Starts as the caller's thread ("" for a tester) and is replaced by the name the server
    // reports, so later polls, sends and pins use the server's name.
    var thread by remember { mutableStateOf(initialThread) }
    var text by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    // Launches the system picker for one piece of content; a cancelled pick returns a null uri and
    // is ignored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { uploadPickedImage(ctx, uri, attachments, busy, status) }
    }

    // Runs for as long as the conversation is shown and restarts only if a different initial
    // thread is passed in.
    LaunchedEffect(initialThread) {
        while (true) {
            // Asks only for messages after the highest known id; with no messages yet, after is 0
            // and the server sends the full thread, e.g. holding ids 3 and 7 asks for after 7.
            val after = messages.value.maxOfOrNull { it.id } ?: 0
            val r = runCatching { Net.api.chatMessages(thread, after) }.getOrNull()
            if (r != null && r.isSuccessful) {
                val d = chatMessagesOf(r.body() ?: JsonObject(emptyMap()))
                // The server's thread name replaces the local one, so a tester's initial ""
                // becomes a real thread id after the first answer.
                if (d.thread.isNotEmpty()) thread = d.thread
                pinned.value = d.pinned
                presence.value = d.presence
                // The first load (after == 0) is merged and marked read even when empty; later
                // polls mark the thread read only when something new arrives.
                if (d.messages.isNotEmpty() || after == 0) {
                    messages.value = mergeMsgs(messages.value, d.messages)
                    // What is shown is read.
                    runCatching { Net.api.chatRead(buildJsonObject { put("thread", thread) }) }
                }
            } else if (r != null) status.value = errorText(r)
            // Failures do not stop the loop; the error text stays until a send succeeds.
            delay(CHAT_POLL_MS)
        }
    }
    val list = messages.value
    // Scrolls to the bottom gap item, which sits at index list.size + 1 after the top gap and the
    // messages; keyed on size, so a replaced message with the same id does not scroll.
    LaunchedEffect(list.size) { if (list.isNotEmpty()) listState.scrollToItem(list.size + 1) }

    Column(Modifier.fillMaxSize()) {
        presence.value?.let { p ->
            Text(
                if (p.online) "● online" + (if (p.view.isNotEmpty()) " · ${p.view}" else "")
                else "○ offline" + (if (p.lastSeenH.isNotEmpty()) " · last seen ${p.lastSeenH}" else ""),
                color = if (p.online) QaColors.ok else QaColors.muted, fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 14.dp),
            )
        }
        pinned.value.forEach { p ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("📌 ${p.fromName.ifBlank { p.from }}: ${p.text}", fontSize = 12.sp, maxLines = 1,
                    modifier = Modifier.weight(1f))
                // The pinned bar's button unpins through the same action object that the message
                // rows use.
                TextButton(
                    onClick = PinToggleAction(p, scope, messages, thread, pinned, presence),
                    content = L.unpinLabel,
                )
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            item(content = L.topGapItem)
            if (list.isEmpty()) item(content = L.emptyMessagesItem)
            // One row renderer built per composition from the current list and state holders, then
            // called with each index.
            val row = ConversationItem(list, me, scope, messages, replyTo, thread, pinned, presence)
            // Messages are keyed by id, which mergeMsgs keeps unique; Compose rejects duplicate
            // keys in one lazy list.
            items(
                list.size,
                key = ConversationKeyLookup({ it.id }, list),
                contentType = ConversationContentTypeLookup(ConversationNoContentType, list),
            ) { i -> row(this, i) }
            item(content = L.bottomGapItem)
        }
        replyTo.value?.let { r ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("↩ ${r.fromName.ifBlank { r.from }}: ${r.text}", color = QaColors.muted, fontSize = 12.sp,
                    maxLines = 1, modifier = Modifier.weight(1f))
                TextButton(onClick = { replyTo.value = null }, content = L.cancelReplyLabel)
            }
        }
        // Iterates a copy of the attachment state list; each row's button removes its attachment
        // before sending.
        attachments.toList().forEach { a ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("🖼 ${a.name}", fontSize = 12.sp, maxLines = 1, modifier = Modifier.weight(1f))
                TextButton(onClick = { attachments.remove(a) }, content = L.removeAttachmentLabel)
            }
        }
        if (status.value.isNotEmpty()) {
            Text(status.value, color = QaColors.bad, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp))
        }
        Row(Modifier.fillMaxWidth().padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { picker.launch("image/*") }, enabled = !busy.value, content = L.attachLabel)
            OutlinedTextField(
                value = text, onValueChange = { text = it }, modifier = Modifier.weight(1f),
                placeholder = { Text("Message") }, maxLines = 4,
            )
            // Enabled only when no upload is running and there is either text or an attachment to
            // send.
            Button(
                onClick = {
                    val body = buildJsonObject {
                        put("thread", thread)
                        put("text", text.trim())
                        // 0 means "not a reply", matching the replyToId != 0 check when a message
                        // is shown.
                        put("reply_to", replyTo.value?.id ?: 0)
                        put("attachments", JsonArray(attachments.map { a ->
                            buildJsonObject {
                                put("url", a.url); put("name", a.name); put("type", a.type); put("bytes", a.bytes)
                            }
                        }))
                    }
                    scope.launch {
                        val r = runCatching { Net.api.chatSend(body) }.getOrNull()
                        // Counts as sent only when the call succeeds and the body holds a
                        // "message" object; anything else shows an error and keeps the draft.
                        val sent = r?.takeIf { it.isSuccessful }?.body()?.let { asObjOrNull(it["message"]) }
                        if (sent == null) {
                            status.value = r?.let { errorText(it) } ?: "Network error"
                            return@launch
                        }
                        // The returned message is merged at once rather than waiting for the next
                        // poll; mergeMsgs keeps its id unique when the poll brings it again.
                        messages.value = mergeMsgs(messages.value, listOf(chatMsgOf(sent)))
                        // The composer, reply and attachments are cleared only after success, so a
                        // failed send can be retried as it stands.
                        text = ""
                        replyTo.value = null
                        attachments.clear()
                        status.value = ""
                    }
                },
                enabled = !busy.value && (text.isNotBlank() || attachments.isNotEmpty()),
                content = L.sendLabel,
            )
        }
    }
}

/** Known messages updated by [fresh] ones (same id replaced), in id order. */
private fun mergeMsgs(old: List<ChatMsg>, fresh: List<ChatMsg>): List<ChatMsg> =
    (old.filter { o -> fresh.none { it.id == o.id } } + fresh).sortedBy { it.id }

/**
 * One message: sender, the message it answers, text, pictures, reactions and time; below it the
 * react (emoji choice), reply and pin buttons.
 */
@Composable
internal fun MessageBubble(
    m: ChatMsg,
    myEmailLower: String,
    onReact: (String) -> Unit,
    onReply: () -> Unit,
    onTogglePin: () -> Unit,
) {
    // A message is the user's own when its trimmed, lowercased sender equals myEmailLower, so the
    // caller must pass the email already trimmed and lowercased.
    val mine = m.from.trim().lowercase(Locale.ROOT) == myEmailLower
    var picking by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 3.dp),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = if (mine) QaColors.accent.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Column(Modifier.widthIn(max = 280.dp).padding(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (m.bot) Row(content = L.botBadge)
                    Text(if (mine) "You" else m.fromName.ifBlank { m.from }, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    if (m.pinned) Text(" 📌", fontSize = 11.sp)
                }
                if (m.replyToId != 0) {
                    Text("↩ ${m.replyName}: ${m.replyText}", color = QaColors.muted, fontSize = 12.sp, maxLines = 2)
                }
                if (m.text.isNotEmpty()) Text(m.text)
                m.attachments.forEach { a ->
                    if (a.isImage) {
                        AsyncImage(evidenceUrl(a.url), a.name,
                            Modifier.padding(top = 4.dp).size(160.dp).clip(RoundedCornerShape(8.dp)))
                    } else Text("📎 ${a.name}", color = QaColors.accent, fontSize = 12.sp)
                }
                if (m.reactions.isNotEmpty()) {
                    // Each reaction shows its emoji and the number of people behind it, e.g. {"👍":
                    // ["a", "b"], "🎉": ["c"]} gives "👍 2  🎉 1".
                    Text(m.reactions.entries.joinToString("  ") { (e, who) -> "$e ${who.size}" }, fontSize = 12.sp)
                }
                Text(m.atH, color = QaColors.muted, fontSize = 10.sp)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { picking = !picking }, content = L.reactLabel)
            TextButton(onClick = onReply, content = L.replyLabel)
            TextButton(onClick = onTogglePin) { Text(if (m.pinned) "Unpin" else "📌", fontSize = 13.sp) }
        }
        // Choosing an emoji closes the picker before reporting the choice.
        if (picking) {
            Row {
                listOf("👍", "❤️", "😂", "🎉", "👀").forEach { e ->
                    TextButton(onClick = { picking = false; onReact(e) }) { Text(e) }
                }
            }
        }
    }
}

/**
 * Pins or unpins a message, then reloads the whole thread so the list, the pinned bar and the
 * presence all show the server's state.
 */
internal fun doPin(
    scope: CoroutineScope,
    messages: MutableState<List<ChatMsg>>,
    thread: String,
    pinned: MutableState<List<ChatMsg>>,
    presence: MutableState<ChatPresence?>,
    id: Int,
    pin: Boolean,
) {
    // Fire-and-forget: if the pin call or the reload fails, nothing changes on screen and no error
    // is shown.
    scope.launch {
        val r = runCatching { Net.api.chatPin(buildJsonObject { put("id", id); put("pin", pin) }) }.getOrNull()
        if (r == null || !r.isSuccessful) return@launch
        // Reloads from id 0 and replaces messages wholesale instead of merging, so the pinned
        // flags of every message match the server.
        val d = runCatching { Net.api.chatMessages(thread, 0) }.getOrNull()
            ?.takeIf { it.isSuccessful }?.body()?.let { chatMessagesOf(it) } ?: return@launch
        messages.value = d.messages
        pinned.value = d.pinned
        presence.value = d.presence
    }
}

/** Uploads a picked picture like evidence; the attachment to send, or null on failure. */
internal suspend fun uploadChatImage(ctx: Context, uri: Uri): ChatAttachment? {
    // Returns null as soon as uploadShot gives no URL.
    val url = uploadShot(ctx, uri) ?: return null
    // Uses the resolver's MIME type, falling back to "image/jpeg" when it returns null or throws.
    val type = runCatching { ctx.contentResolver.getType(uri) }.getOrNull() ?: "image/jpeg"
    // The name is the URL's last path segment, e.g. ".../shots/a1.png" gives "a1.png".
    return ChatAttachment(url = url, name = url.substringAfterLast('/'), type = type)
}

/** Admins: every tester with presence, current runs and counts; refreshed while shown. */
@Composable
private fun TrackerList(onStartCall: (String, String) -> Unit) {
    val data = remember { mutableStateOf<TrackerData?>(null) }
    val error = remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        // Polls every ten seconds while the tab is shown; a success clears the error, and a
        // failure keeps the last data on screen below the error.
        while (true) {
            val r = runCatching { Net.api.chatTracker() }.getOrNull()
            if (r != null && r.isSuccessful) {
                data.value = trackerOf(r.body() ?: JsonObject(emptyMap()))
                error.value = ""
            } else error.value = r?.let { errorText(it) } ?: "Network error"
            delay(10_000L)
        }
    }
    if (error.value.isNotEmpty()) Text(error.value, color = QaColors.bad, modifier = Modifier.padding(14.dp))
    // Nothing but the error (if any) is shown until the first successful load.
    val d = data.value ?: return
    Text(
        "● ${d.onlineNow} online · ▶ ${d.runningNow} running" + (if (d.generated.isNotEmpty()) " · ${d.generated}" else ""),
        color = QaColors.muted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
    )
    val testers = d.testers
    // Testers are keyed by email, so the server must send each email once or the lazy list rejects
    // the duplicate key.
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (testers.isEmpty()) item(content = L.noTestersItem)
        val row = TrackerItemRow(testers, onStartCall)
        items(
            testers.size,
            key = TrackerKeyLookup({ it.email }, testers),
            contentType = TrackerContentTypeLookup(TrackerNoContentType, testers),
        ) { i -> row(this, i) }
        item(content = L.trackerBottomGapItem)
    }
}

/** One tester on the live tracker, with the call button. */
@Composable
internal fun TrackerCard(t: TrackerTester, onStartCall: (String, String) -> Unit) {
    QaCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (t.presence.online) "●" else "○", color = if (t.presence.online) QaColors.ok else QaColors.muted)
            Spacer(Modifier.width(6.dp))
            Column(Modifier.weight(1f)) {
                Text(t.name.ifBlank { t.email }, fontWeight = FontWeight.SemiBold)
                Text(
                    if (t.presence.online) t.curView.ifBlank { "online" } + (if (!t.tabVisible) " · in background" else "")
                    else "offline" + (if (t.presence.lastSeenH.isNotEmpty()) " · last seen ${t.presence.lastSeenH}" else ""),
                    color = QaColors.muted, fontSize = 12.sp,
                )
            }
            TextButton(onClick = { onStartCall(t.email, t.name) }, content = L.callLabel)
        }
        t.currentRuns.forEach { r ->
            Text("▶ ${r.tcNo} ${r.name} · ${r.app} · ${r.stepDone}/${r.stepTotal} steps" +
                (if (r.startedHuman.isNotEmpty()) " · ${r.startedHuman}" else ""), fontSize = 12.sp)
        }
        Text(
            "Running ${t.runningCount} · Retest ${t.retest} · Assigned ${t.assigned} · Unread ${t.unread}" +
                (if (t.punchedIn) " · punched in" else ""),
            color = QaColors.muted, fontSize = 12.sp,
        )
        // Keeps only the time buckets for which fmtMin gives non-empty text and joins them, e.g.
        // "working 1h 5m · idle 3m".
        val times = listOf("working" to t.workingMin, "idle" to t.idleMin, "away" to t.awayMin)
            .filter { fmtMin(it.second).isNotEmpty() }.joinToString(" · ") { "${it.first} ${fmtMin(it.second)}" }
        if (times.isNotEmpty()) Text(times, color = QaColors.muted, fontSize = 12.sp)
    }
}

// ── Parsing the chat answers (the chat models are plain classes) ─────────────

internal fun chatPresenceOf(o: JsonObject?): ChatPresence = ChatPresence(
    online = optStr(o, "online") == "true",
    view = optStr(o, "view"),
    lastSeenH = optStr(o, "last_seen_h"),
)

/**
 * Flags are the string "true" read through optStr, and anything else counts as false.
 */
internal fun chatMsgOf(o: JsonObject): ChatMsg {
    // Missing reply_to data gives reply id 0, which MessageBubble treats as no reply.
    val reply = asObjOrNull(o["reply_to"])
    return ChatMsg(
        id = optInt(o, "id"),
        pinned = optStr(o, "pinned") == "true",
        from = optStr(o, "from"),
        fromName = optStr(o, "from_name"),
        text = optStr(o, "text"),
        attachments = asArrOrNull(o["attachments"])?.mapNotNull { asObjOrNull(it) }?.map {
            // bytes is read as text and parsed, so a missing or non-numeric value becomes 0.
            ChatAttachment(optStr(it, "url"), optStr(it, "name"), optStr(it, "type"), optStr(it, "bytes").toLongOrNull() ?: 0)
        } ?: emptyList(),
        replyToId = optInt(reply, "id"),
        replyName = optStr(reply, "from_name"),
        replyText = optStr(reply, "text"),
        reactions = asObjOrNull(o["reactions"])?.mapValues { (_, v) ->
            asArrOrNull(v)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
        } ?: emptyMap(),
        atH = optStr(o, "at_h"),
        bot = optStr(o, "bot") == "true",
    )
}

/**
 * Missing arrays become empty lists, and presence is always a non-null ChatPresence, so the
 * conversation shows a presence line after the first successful poll.
 */
internal fun chatMessagesOf(o: JsonObject): ChatMessagesData = ChatMessagesData(
    thread = optStr(o, "thread"),
    messages = asArrOrNull(o["messages"])?.mapNotNull { asObjOrNull(it) }?.map { chatMsgOf(it) } ?: emptyList(),
    pinned = asArrOrNull(o["pinned"])?.mapNotNull { asObjOrNull(it) }?.map { chatMsgOf(it) } ?: emptyList(),
    presence = chatPresenceOf(asObjOrNull(o["presence"])),
)

/**
 * Minutes are parsed as doubles, defaulting to 0.0. tabVisible defaults to true and is false only
 * for the exact text "false", unlike the other flags.
 */
internal fun trackerOf(o: JsonObject): TrackerData = TrackerData(
    testers = asArrOrNull(o["testers"])?.mapNotNull { asObjOrNull(it) }?.map { t ->
        TrackerTester(
            email = optStr(t, "email"),
            name = optStr(t, "name"),
            presence = chatPresenceOf(asObjOrNull(t["presence"])),
            currentRuns = asArrOrNull(t["current_runs"])?.mapNotNull { asObjOrNull(it) }?.map { r ->
                TrackerRun(optStr(r, "tc_no"), optStr(r, "name"), optStr(r, "app"),
                    optInt(r, "step_done"), optInt(r, "step_total"), optStr(r, "started_h"))
            } ?: emptyList(),
            runningCount = optInt(t, "running_count"),
            workingMin = optStr(t, "working_min").toDoubleOrNull() ?: 0.0,
            idleMin = optStr(t, "idle_min").toDoubleOrNull() ?: 0.0,
            evidenceEvents = optInt(t, "evidence_events"),
            punchedIn = optStr(t, "punched_in") == "true",
            retest = optInt(t, "retest"),
            assigned = optInt(t, "assigned"),
            unread = optInt(t, "unread"),
            curView = optStr(t, "cur_view"),
            tabVisible = optStr(t, "tab_visible") != "false",
            pageSwitches = optInt(t, "page_switches"),
            tabSwitches = optInt(t, "tab_switches"),
            awayMin = optStr(t, "away_min").toDoubleOrNull() ?: 0.0,
        )
    } ?: emptyList(),
    generated = optStr(o, "generated"),
    onlineNow = optInt(o, "online_now"),
    runningNow = optInt(o, "running_now"),
)
