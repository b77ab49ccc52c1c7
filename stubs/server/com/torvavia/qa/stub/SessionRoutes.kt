package com.torvavia.qa.stub

// Stand-in backend (see StubServer.kt) for exploratory sessions: list, one session with its notes,
// start, add a note/bug/idea, end, and turn a note into a bug (a new issue in the shared Store).

import com.torvavia.qa.data.ExpSession
import com.torvavia.qa.data.Issue
import com.torvavia.qa.data.NewSession
import com.torvavia.qa.data.SessionNote
import com.torvavia.qa.data.SessionNoteReq
import com.torvavia.qa.data.SessionsResp
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class SessionRec(val id: Int, val app: String, val charter: String, val tester: String) {
    val started: Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)
    var ended: Instant? = null
    val notes = mutableListOf<SessionNote>()

    fun model(withNotes: Boolean = true): ExpSession {
        val secs = ((ended ?: Instant.now()).epochSecond - started.epochSecond).coerceAtLeast(0)
        return ExpSession(id, app, charter, if (ended == null) "active" else "ended", tester, started.toString(),
            HUMAN.format(started), ended?.toString() ?: "", if (ended == null) "" else "${secs / 60}m ${secs % 60}s",
            notes.size, if (withNotes) notes.toList() else emptyList())
    }

    private companion object { val HUMAN: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC) }
}

class SessionState { val sessions = mutableListOf<SessionRec>() }

private val Call.sessionsState: SessionState get() = server.state { SessionState() }

private fun Call.session(): SessionRec = int("id").let { id -> sessionsState.sessions.firstOrNull { it.id == id } } ?: fail(404, "No such session")

fun StubServer.sessionRoutes() {
    get("api/sessions") { requireUser(); SessionsResp(sessionsState.sessions.reversed().map { it.model(withNotes = false) }) }
    get("api/sessions/{id}") { requireUser(); session().model() }
    post("api/sessions") {
        val u = requireUser()
        val req = body(NewSession.serializer())
        if (req.charter.isBlank()) fail(400, "A charter is required.")
        if (req.app.isNotBlank() && db.apps.none { it.id == req.app.trim() || it.name.equals(req.app.trim(), true) }) fail(400, "Unknown app ${req.app}")
        val s = SessionRec(db.nextId(), req.app.trim(), req.charter.trim(), u.email)
        sessionsState.sessions += s
        buildJsonObject { put("id", s.id); put("session_id", s.id) }
    }
    post("api/sessions/{id}/note") {
        requireUser()
        val s = session()
        if (s.ended != null) fail(400, "This session has ended.")
        val req = body(SessionNoteReq.serializer())
        if (req.kind !in listOf("note", "bug", "idea")) fail(400, "Unknown kind ${req.kind}")
        if (req.text.isBlank()) fail(400, "Add some detail first.")
        val n = SessionNote(db.nextId(), req.kind, req.text.trim(), req.evidence, now(), now())
        s.notes += n
        buildJsonObject { put("id", n.id) }
    }
    post("api/sessions/{id}/end") {
        requireUser()
        val s = session()
        if (s.ended != null) fail(400, "This session has already ended.")
        s.ended = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        buildJsonObject { put("id", s.id); put("status", "ended") }
    }
    post("api/sessions/{id}/to-issue") {
        val u = requireUser()
        val s = session()
        val noteId = body["note_id"]?.jsonPrimitive?.intOrNull ?: fail(400, "Missing note_id")
        val i = s.notes.indexOfFirst { it.id == noteId }
        if (i < 0) fail(404, "No such note in this session")
        val n = s.notes[i]
        if (n.issue_id > 0) fail(400, "Already filed as bug #${n.issue_id}")
        val issue = Issue(db.nextId(), app = s.app, title = n.text.lineSequence().first().take(80),
            steps = "Found in exploratory session #${s.id}: ${s.charter}", actual = n.text, reporter = u.email,
            evidence = n.evidence, created_at = now())
        db.issues += issue
        s.notes[i] = n.copy(issue_id = issue.id)
        buildJsonObject { put("id", issue.id); put("issue_id", issue.id) }
    }
}
