/*
 * Keeps chat messages and per-reader read marks in server state, and serves the thread list,
 * message fetch, send, react, pin, read and the admins' tracker as JSON. threadFor decides which
 * thread a request may touch: a non-admin always lands on the thread named by their own email,
 * while an admin must name a non-admin user. msgFor reuses threadFor, so reacting and pinning get
 * the same access check. Unread counts compare a "reader|thread" mark with message ids taken from
 * db.nextId; sending moves the sender's mark to the new message, and a read request moves it to
 * the thread's highest id. Presence and the tracker's working, idle and away minutes come from the
 * ping list that the activity route fills, judged by the gaps between consecutive pings.
 */
package com.torvavia.qa.stub

// Stand-in backend (see StubServer.kt): chat between the admins and each tester (one thread per
// tester, named by the tester's email), with replies, reactions, pins and read marks, and the admins'
// live tracker of the testers (presence from the activity pings, runs in progress, counts).

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ChatMsgRec(
    val id: Int, val thread: String, val from: String, val text: String,
    val attachments: JsonArray, val replyTo: Int, val atMs: Long = System.currentTimeMillis(),
) {
    /** emoji → who reacted, in order. */
    val reactions = linkedMapOf<String, MutableList<String>>()
    var pinned = false
}

class ChatState {
    val msgs = mutableListOf<ChatMsgRec>()
    /** "reader|thread" → the last message id the reader has read there. */
    val readUpTo = mutableMapOf<String, Int>()
}

/** A user counts as online while their last ping is this recent and visible. */
private const val ONLINE_MS = 2 * 60_000L
private const val IDLE_GAP_MS = 5 * 60_000L

private fun hm(ms: Long) = DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))

private fun ago(ms: Long): String {
    val min = (System.currentTimeMillis() - ms) / 60_000
    return if (min < 1) "just now" else if (min < 60) "${min}m ago" else "${min / 60}h ago"
}

private fun Call.chat() = server.state { ChatState() }
private fun Call.pingsOf(email: String) = server.state { PresenceState() }.pings.filter { it.email.equals(email, true) }

/** Presence from the user's last activity ping. */
private fun Call.presence(email: String): JsonObject {
    val last = pingsOf(email).lastOrNull()
    val online = last != null && last.visible && System.currentTimeMillis() - last.ms < ONLINE_MS
    return buildJsonObject {
        put("online", online)
        put("view", last?.view ?: "")
        put("last_seen_h", last?.let { ago(it.ms) } ?: "")
    }
}

/** The thread a request names: admins name a tester; a tester has only their own (""). */
private fun Call.threadFor(u: User, t: String): String {
    if (u.role != "admin") {
        if (t.isNotEmpty() && !t.equals(u.email, true)) fail(403, "Not your thread")
        return u.email
    }
    if (t.isEmpty()) fail(400, "Pick a thread")
    val peer = db.user(t)?.takeIf { it.role != "admin" } ?: fail(404, "No such thread")
    return peer.email
}

private fun Call.msgFor(u: User, id: Int): ChatMsgRec {
    val m = chat().msgs.firstOrNull { it.id == id } ?: fail(404, "No such message")
    threadFor(u, m.thread)
    return m
}

private fun Call.msgJson(m: ChatMsgRec): JsonObject = buildJsonObject {
    put("id", m.id)
    put("thread", m.thread)
    put("from", m.from)
    put("from_name", db.user(m.from)?.name ?: m.from)
    put("text", m.text)
    put("attachments", m.attachments)
    chat().msgs.firstOrNull { it.id == m.replyTo }?.let { r ->
        put("reply_to", buildJsonObject { put("id", r.id); put("from_name", db.user(r.from)?.name ?: r.from); put("text", r.text) })
    }
    put("reactions", JsonObject(m.reactions.mapValues { (_, who) -> JsonArray(who.map { JsonPrimitive(it) }) }))
    put("pinned", m.pinned)
    put("at_h", hm(m.atMs))
}

/** Messages in [thread] from others that [reader] has not read. */
private fun Call.unread(reader: String, thread: String): Int {
    val upTo = chat().readUpTo["$reader|$thread"] ?: 0
    return chat().msgs.count { it.thread == thread && it.id > upTo && !it.from.equals(reader, true) }
}

/** The other side's presence: the tester for an admin; for a tester, an online admin if any. */
private fun Call.peerPresence(u: User, thread: String): JsonObject =
    if (u.role == "admin") presence(thread)
    else db.users.filter { it.role == "admin" }.map { presence(it.email) }
        .firstOrNull { it["online"] == JsonPrimitive(true) } ?: db.users.first { it.role == "admin" }.let { presence(it.email) }

fun StubServer.chatRoutes() {
    get("api/chat/threads") {
        val u = requireUser()
        val peers = if (u.role == "admin") db.users.filter { it.role != "admin" } else listOf(u)
        buildJsonObject {
            put("threads", JsonArray(peers.map { p ->
                val last = chat().msgs.lastOrNull { it.thread == p.email }
                buildJsonObject {
                    put("thread", p.email)
                    put("name", if (u.role == "admin") p.name else "Admin")
                    put("last_text", last?.text ?: "")
                    put("last_at_h", last?.let { hm(it.atMs) } ?: "")
                    put("unread", unread(u.email, p.email))
                    put("presence", peerPresence(u, p.email))
                }
            }))
        }
    }
    get("api/chat/messages") {
        val u = requireUser()
        val thread = threadFor(u, q("thread"))
        val after = q("after").toIntOrNull() ?: 0
        val inThread = chat().msgs.filter { it.thread == thread }
        buildJsonObject {
            put("thread", thread)
            put("messages", JsonArray(inThread.filter { it.id > after }.map { msgJson(it) }))
            put("pinned", JsonArray(inThread.filter { it.pinned }.map { msgJson(it) }))
            put("presence", peerPresence(u, thread))
        }
    }
    post("api/chat/send") {
        val u = requireUser()
        val thread = threadFor(u, field("thread"))
        val text = field("text").trim()
        val atts = body["attachments"] as? JsonArray ?: JsonArray(emptyList())
        if (text.isEmpty() && atts.isEmpty()) fail(400, "Write a message or attach a picture")
        val replyTo = field("reply_to").toIntOrNull() ?: 0
        if (replyTo != 0 && chat().msgs.none { it.id == replyTo && it.thread == thread }) fail(404, "No such message to reply to")
        val m = ChatMsgRec(db.nextId(), thread, u.email, text, atts, replyTo)
        chat().msgs += m
        // One's own message is read by oneself.
        chat().readUpTo["${u.email}|$thread"] = m.id
        buildJsonObject { put("message", msgJson(m)) }
    }
    post("api/chat/react") {
        val u = requireUser()
        val m = msgFor(u, field("id").toIntOrNull() ?: 0)
        val emoji = field("emoji").ifBlank { fail(400, "Missing emoji") }
        // Reacting again with the same emoji takes the reaction back.
        val who = m.reactions.getOrPut(emoji) { mutableListOf() }
        if (!who.remove(u.email)) who += u.email
        if (who.isEmpty()) m.reactions.remove(emoji)
        buildJsonObject { put("message", msgJson(m)) }
    }
    post("api/chat/pin") {
        val u = requireUser()
        val m = msgFor(u, field("id").toIntOrNull() ?: 0)
        m.pinned = field("pin") != "false"
        buildJsonObject { put("ok", true); put("message", msgJson(m)) }
    }
    post("api/chat/read") {
        val u = requireUser()
        val thread = threadFor(u, field("thread"))
        chat().readUpTo["${u.email}|$thread"] = chat().msgs.filter { it.thread == thread }.maxOfOrNull { it.id } ?: 0
        buildJsonObject { put("ok", true); put("unread", 0) }
    }
    get("api/chat/tracker") {
        val me = requireAdmin()
        val testers = db.users.filter { it.role != "admin" }.map { t -> t to trackerRow(me, t) }
        buildJsonObject {
            put("testers", JsonArray(testers.map { it.second }))
            put("generated", hm(System.currentTimeMillis()))
            put("online_now", testers.count { (it.second["presence"] as JsonObject)["online"] == JsonPrimitive(true) })
            put("running_now", testers.sumOf { (it.second["running_count"] as JsonPrimitive).content.toInt() })
        }
    }
}

/** One tester on the tracker, computed from their pings, runs, cases and chat. */
private fun Call.trackerRow(me: User, t: User): JsonObject {
    val running = db.runs.filter { it.tester.equals(t.email, true) && it.status == "in_progress" }
    val pings = pingsOf(t.email)
    var working = 0L; var idle = 0L; var away = 0L
    pings.zipWithNext().forEach { (a, b) ->
        val gap = b.ms - a.ms
        when { !a.visible -> away += gap; gap > IDLE_GAP_MS -> idle += gap; else -> working += gap }
    }
    val last = pings.lastOrNull()
    return buildJsonObject {
        put("email", t.email)
        put("name", t.name)
        put("presence", presence(t.email))
        put("current_runs", JsonArray(running.map { r ->
            buildJsonObject {
                put("tc_no", if (r.featureId > 0) tcNo(r.featureId) else r.suiteId)
                put("name", r.suiteName)
                put("app", r.app)
                put("step_done", r.steps.count { it.result != null })
                put("step_total", r.steps.size)
                put("started_h", ago(r.startedMs))
            }
        }))
        put("running_count", running.size)
        put("working_min", working / 60_000.0)
        put("idle_min", idle / 60_000.0)
        put("away_min", away / 60_000.0)
        put("evidence_events", db.runs.filter { it.tester.equals(t.email, true) }
            .sumOf { r -> r.steps.count { !it.result?.evidence.isNullOrBlank() } })
        put("punched_in", pings.isNotEmpty())
        put("retest", db.features.count { it.assignee.equals(t.email, true) && db.verdict(it) in listOf("rejected", "reopened") })
        put("assigned", db.features.count { it.assignee.equals(t.email, true) })
        put("unread", unread(me.email, t.email))
        put("cur_view", last?.view ?: "")
        put("tab_visible", last?.visible ?: true)
        put("page_switches", pings.zipWithNext().count { (a, b) -> a.view != b.view })
        put("tab_switches", pings.zipWithNext().count { (a, b) -> a.visible != b.visible })
    }
}
