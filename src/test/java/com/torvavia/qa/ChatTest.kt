/*
 * Drives the chat screen through Compose UI checks while a second signed-in user, a Peer, posts to
 * the stub server over HTTP. The test then reads the server's ChatState to confirm that what was
 * tapped reached the server. A test that needs messages seeds them through a peer before openChat.
 * openChat has to run before any tap inside the chat. Each test ends by comparing ChatState's
 * messages, reply links, reactions, pins or read marks with the taps made. Read marks are kept in
 * readUpTo under a "reader|thread" key, so the admin reading the tester's thread is
 * "$ADMIN|$TESTER".
 */
package com.torvavia.qa

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.torvavia.qa.stub.ChatState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Chat from More: threads, messages, send (with a picture), reply, react, pin, read marks. */
class ChatTest : UiTest() {
    /**
     * Declared as a getter, so each read goes back to server.state instead of holding one value
     * taken when the test began.
     */
    private val chat get() = server.state { ChatState() }
    /**
     * onNodeWithText needs exactly one matching node, so the click fails when a label is absent or
     * appears more than once.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /** Opens More → Chat as [email]. */
    fun openChat(email: String) {
        launch(email)
        // A tester's coach card covers More; it is put away first.
        if (email == TESTER) { waitText("▶ Start", substring = true); tap("✕") }
        tap("More")
        // Matched by substring, so the entry's label does not have to equal "Chat" exactly; it is
        // scrolled into view before the click.
        rule.onNodeWithText("Chat", substring = true).performScrollTo().performClick()
    }

    /**
     * A Peer signs in as it is built, so each call opens a separate session for that user.
     */
    fun peer(email: String, pass: String) = Peer(server.url, email, pass)

    @Test fun adminOpensATesterThreadWhichIsThenRead() {
        // The empty thread in the tester's post leaves a message the admin then sees counted as "1
        // new".
        peer(TESTER, TESTER_PASS).post("api/chat/send", """{"thread":"","text":"Checkout is broken"}""")
        openChat(ADMIN)
        waitText("1 new")
        tap("Tom Tester")
        waitText("Checkout is broken")
        tap("← Back")
        waitText("Leo Lead")
        // The badge clears only after the thread was opened and left; after that, the admin's read
        // mark must equal the newest message id.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("1 new").fetchSemanticsNodes().isEmpty() }
        assertEquals(chat.msgs.last().id, chat.readUpTo["$ADMIN|$TESTER"])
    }

    @Test fun testerSendsAndReplies() {
        // The admin posts into the thread named by the tester's email, which is the thread the
        // tester opens.
        peer(ADMIN, ADMIN_PASS).post("api/chat/send", """{"thread":"$TESTER","text":"Please retest TC-0003"}""")
        openChat(TESTER)
        waitText("Please retest TC-0003")
        // Starts a reply to the only message; the quoted line confirms that the composer holds the
        // reply target.
        tap("↩")
        waitText("↩ Ada Admin: Please retest TC-0003")
        rule.onNode(hasSetTextAction()).performTextInput("On it")
        tap("Send")
        // The composer holds "On it" until the server has the message, then empties.
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction() and hasText("On it")).fetchSemanticsNodes().isEmpty() }
        waitText("On it")
        val sent = chat.msgs.last()
        assertEquals("On it", sent.text)
        // The reply must point at the first stored message, the admin's "Please retest", because
        // "On it" is the last one.
        assertEquals(chat.msgs.first().id, sent.replyTo)
    }

    @Test fun testerSendsAPicture() {
        openChat(TESTER)
        waitText("No messages yet — say hello 👋")
        tap("📎")
        val f = File(app.cacheDir, "bug.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        // waitForIdle lets the 📎 tap start its activity for result; the next block answers that
        // request with RESULT_OK and the file's URI.
        rule.waitForIdle()
        scenario!!.onActivity {
            val req = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        }
        waitText("🖼", substring = true)
        tap("Send")
        // The sent image appears as a node whose description contains "shot.jpg"; the server must
        // then hold exactly one message with one attachment under /uploads/.
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("shot.jpg", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val url = chat.msgs.single().attachments.single().toString()
        assertTrue(url, url.contains("/uploads/"))
    }

    @Test fun adminReactsPinsAndUnpins() {
        peer(TESTER, TESTER_PASS).post("api/chat/send", """{"thread":"","text":"Build 42 is out"}""")
        openChat(ADMIN)
        waitText("Tom Tester")
        tap("Tom Tester")
        waitText("Build 42 is out")
        tap("😊")
        tap("👍")
        waitText("👍 1")
        // reactions maps each emoji to the list of users who chose it, here only the admin.
        assertEquals(listOf(ADMIN), chat.msgs.single().reactions["👍"])
        tap("📌")
        waitText("📌 Tom Tester: Build 42 is out")
        assertTrue(chat.msgs.single().pinned)
        tap("✕")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("📌 Tom Tester", substring = true).fetchSemanticsNodes().isEmpty() }
        assertTrue(!chat.msgs.single().pinned)
    }

    @Test fun aMessageSentWhileTheThreadIsOpenArrivesByThePollAndIsRead() {
        openChat(TESTER)
        waitText("No messages yet — say hello 👋")
        peer(ADMIN, ADMIN_PASS).post("api/chat/send", """{"thread":"$TESTER","text":"Are you there?"}""")
        waitText("Are you there?")
        // The read mark is read under the server's lock, the same monitor the other tests use
        // around server state; reader and thread are both the tester.
        rule.waitUntil(10_000) { rule.waitForIdle(); synchronized(server) { chat.readUpTo["$TESTER|$TESTER"] == chat.msgs.single().id } }
    }
}
