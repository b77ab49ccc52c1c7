/*
 * Tests exploratory sessions from the UI, with the stub server as the check. Sessions are started
 * either through the form or directly through the API. The screens then add observations, attach
 * an image, file a bug and end the session. The sessions property snapshots the stub's session
 * list under the server lock.
 */
package com.torvavia.qa

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.NewSession
import com.torvavia.qa.stub.SessionState
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Issue 9: exploratory sessions. */
@Config(qualifiers = "w480dp-h3000dp")
class SessionsTest : UiTest() {
    /**
     * Waits for the text first, then clicks the i-th match, for labels that appear more than once.
     */
    fun tap(text: String, i: Int = 0) { waitText(text); rule.onAllNodesWithText(text)[i].performClick() }
    fun type(label: String, text: String) { waitText(label); rule.onNodeWithText(label).performTextInput(text) }
    /**
     * The list screen is ready once "Start a session" is shown.
     */
    fun openSessions() { launch(TESTER); tap("More"); tap("🧭 Exploratory sessions"); waitText("Start a session") }
    val sessions get() = synchronized(server) { server.state { SessionState() }.sessions.toList() }

    /** Starts a session through the API (as the logged-in user) and returns its id. */
    fun startSession(charter: String) = runBlocking {
        // Logs in through the API so the request carries the tester's session.
        loginAs(TESTER, TESTER_PASS)
        // The id is read from the raw JSON body; toString then toInt works only for a numeric id.
        Net.api.startSession(NewSession("shop", charter)).body()!!["id"].toString().toInt()
    }

    @Test fun listAndStartASession() {
        // A fresh stub has no sessions, so the empty-state text is shown first.
        openSessions(); waitText("No sessions yet.")
        type("App (optional)", "shop"); type("Charter — the mission for this session", "Probe the checkout")
        // The running view shows an elapsed timer. Exactly one session, with the typed charter, is
        // stored.
        tap("Start session"); waitText("elapsed", substring = true); waitText("Probe the checkout")
        assertEquals("Probe the checkout", sessions.single().charter)
    }

    @Test fun captureWithPicturesFileABugAndEnd() {
        // The session is created through the API before launch, so it is already in the list when
        // the screen opens.
        startSession("Break the cart")
        openSessions(); tap("Break the cart"); waitText("Add observation")
        tap("🐞 Bug"); type("Details", "Cart empties on reload")
        tap("Attach image")
        val f = File(app.cacheDir, "bug.png").apply { writeBytes(byteArrayOf(9, 8, 7)) }
        rule.waitForIdle()
        // Attach image starts an activity for result. Robolectric hands back the file's Uri as if
        // a picker returned it.
        scenario!!.onActivity {
            val req = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        }
        // Adding the bug with one attachment lists one observation; filing it creates a stub
        // issue.
        waitText("1 attached"); tap("＋ Add bug"); waitText("Observations (1)")
        tap("File as bug"); waitText("→ filed as bug #", substring = true)
        val issue = server.db.issues.last()
        // The filed issue takes the observation's text as its title and carries the one attached
        // image.
        assertEquals("Cart empties on reload" to 1, issue.title to issue.evidence.size)
        tap("End session"); waitText("Duration", substring = true); tap("← Back")
        waitText("ended")
    }

    // Rules the jobs rest on.

    @Test fun aBlankCharterIsRefusedAndANoteOnAnEndedSessionShowsTheServersReason() {
        // The session is started by API first, and tapping Start with an empty charter then shows
        // the refusal.
        val id = startSession("Short one")
        openSessions(); tap("Start session"); waitText("A charter is required.")
        tap("Short one"); waitText("Add observation")
        // The session is ended through the API, behind the open screen, so the note is rejected
        // with the server's reason.
        runBlocking { Net.api.endSession(id, buildJsonObject {}) }
        type("Details", "Too late"); tap("＋ Add note"); waitText("This session has ended.")
    }
}
