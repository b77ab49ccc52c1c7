/*
 * Keeps calls, live or ended, in one list obtained from server.state. Start refuses a call when
 * either side already has a live one, and poll drains the polling user's queue on each of their
 * live calls. Answer and end set the status and the times from which recent derives completed,
 * declined or missed and a duration in whole seconds.
 */
package com.torvavia.qa.stub

// Stand-in backend (see StubServer.kt): voice call signalling. A call rings from caller to callee,
// the callee answers, and each side's offer/answer/ICE signals wait in a queue for the other side's
// next poll (each delivered once, in the order sent); either side ends it. Ended calls are the
// recent-calls list of both.

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class CallRec(val id: Int, val caller: String, val callee: String) {
    var status = "ringing"          // ringing → connected → ended
    val createdAt = now()
    var answeredMs = 0L
    var endedMs = 0L
    var endReason = ""
    /** recipient email → signals waiting for their poll */
    val queue = mutableMapOf<String, MutableList<JsonObject>>()
    fun peerOf(email: String) = if (email.equals(caller, true)) callee else caller
    fun has(email: String) = email.equals(caller, true) || email.equals(callee, true)
}

class CallState { val calls = mutableListOf<CallRec>() }

private fun Call.calls() = server.state { CallState() }.calls

private fun Call.live(email: String) = calls().filter { it.status != "ended" && it.has(email) }

private fun Call.callFor(u: User): CallRec {
    val id = field("call_id").toIntOrNull() ?: fail(400, "Missing call_id")
    return calls().firstOrNull { it.id == id && it.has(u.email) } ?: fail(404, "No such call")
}

private fun Call.nameOf(email: String) = db.user(email)?.name ?: email

fun StubServer.callRoutes() {
    post("api/call/start") {
        val u = requireUser()
        val to = field("to").ifBlank { field("to_email") }.ifBlank { fail(400, "Missing to") }
        val peer = db.user(to) ?: fail(404, "No such user")
        if (peer.email == u.email) fail(400, "You cannot call yourself")
        if (live(u.email).isNotEmpty()) fail(409, "You are already in a call")
        if (live(peer.email).isNotEmpty()) fail(409, "${peer.name} is on another call")
        val c = CallRec(db.nextId(), u.email, peer.email)
        calls() += c
        buildJsonObject { put("call_id", c.id) }
    }
    get("api/call/poll") {
        val u = requireUser()
        val mine = live(u.email)
        val incoming = mine.firstOrNull { it.status == "ringing" && it.callee == u.email }
        // The caller sees the call while it rings; both sides once it is answered.
        val active = mine.firstOrNull { it.status == "connected" || it.caller == u.email }
        val signals = mine.flatMap { c -> c.queue.remove(u.email).orEmpty() }
        buildJsonObject {
            put("incoming", incoming?.let { c ->
                buildJsonObject { put("call_id", c.id); put("from", c.caller); put("from_name", nameOf(c.caller)) }
            } ?: JsonNull)
            put("active", active?.let { c ->
                buildJsonObject { put("call_id", c.id); put("status", c.status); put("peer_name", nameOf(c.peerOf(u.email))) }
            } ?: JsonNull)
            put("signals", JsonArray(signals))
        }
    }
    post("api/call/signal") {
        val u = requireUser()
        val c = callFor(u)
        if (c.status == "ended") fail(409, "The call has ended")
        val kind = field("kind")
        if (kind !in setOf("offer", "answer", "ice")) fail(400, "Unknown signal kind")
        // The payload travels as JSON text; an object is stored as its text.
        val payload = when (val p = body["payload"]) {
            is JsonPrimitive -> p.content
            null -> fail(400, "Missing payload")
            else -> p.toString()
        }
        c.queue.getOrPut(c.peerOf(u.email)) { mutableListOf() } +=
            buildJsonObject { put("kind", kind); put("payload", payload) }
        null
    }
    post("api/call/answer") {
        val u = requireUser()
        val c = callFor(u)
        if (c.callee != u.email) fail(403, "Only the callee answers")
        if (c.status != "ringing") fail(409, "The call is no longer ringing")
        c.status = "connected"
        c.answeredMs = System.currentTimeMillis()
        null
    }
    post("api/call/end") {
        val u = requireUser()
        val c = callFor(u)
        // Both sides may end the same call; the first end stands.
        if (c.status != "ended") {
            c.status = "ended"
            c.endedMs = System.currentTimeMillis()
            c.endReason = field("reason").ifBlank { "ended" }
            c.queue.clear()
        }
        null
    }
    get("api/call/recent") {
        val u = requireUser()
        buildJsonObject {
            put("calls", JsonArray(calls().filter { it.status == "ended" && it.has(u.email) }.reversed().map { c ->
                buildJsonObject {
                    put("id", c.id)
                    put("peer", c.peerOf(u.email))
                    put("peer_name", nameOf(c.peerOf(u.email)))
                    put("direction", if (c.caller == u.email) "out" else "in")
                    put("status", when {
                        c.answeredMs > 0 -> "completed"
                        c.endReason == "declined" -> "declined"
                        else -> "missed"
                    })
                    put("duration_sec", if (c.answeredMs > 0) ((c.endedMs - c.answeredMs) / 1000).toInt() else 0)
                    put("created_at_h", c.createdAt)
                    put("end_reason", c.endReason)
                }
            }))
        }
    }
}
