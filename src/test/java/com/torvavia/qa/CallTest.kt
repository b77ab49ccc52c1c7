/*
 * Plays a second participant through the stub server against the app's live tracker and voice
 * calls. The peer session posts presence, run progress, call starts, answers, signals and ends
 * through the API. The app is driven by taps, and `until` keeps the main thread idling while the
 * stub's call records or the screen are polled. After each test the `CallController` is hung up
 * and the main looper is advanced past its 3 s ended screen, so no call state carries into the
 * next test.
 */
package com.torvavia.qa

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.torvavia.qa.call.CallController
import com.torvavia.qa.stub.CallState
import com.torvavia.qa.stub.Seed
import java.time.Duration
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The live tracker and voice calls; the other side is a second session played through the stub server. */
class CallTest : UiTest() {
    /**
     * Copies the call list while holding the server's monitor, so the test never iterates a list
     * the stub is changing.
     */
    private val calls get() = synchronized(server) { server.state { CallState() }.calls.toList() }
    private val tom by lazy { Peer(server.url, TESTER, TESTER_PASS) }
    /**
     * Signals are kept across polls, so a signal returned by an earlier poll still satisfies a
     * later wait.
     */
    private val got = mutableListOf<JsonObject>()

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    private fun gone(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /** Waits for [cond] while the app's main thread runs. */
    private fun until(cond: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); cond() }
    /** Lets the main looper's timers run (the ended screen stays 3 s). */
    private fun later(sec: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec))

    /**
     * Opens the chat area from More as the admin, then the given tab.
     */
    private fun openChat(tab: String) {
        launch(ADMIN)
        waitText("More"); tap("More")
        rule.onNodeWithText("Chat", substring = true).performScrollTo().performClick()
        tap(tab)
    }

    /** Tom polls until a signal of [kind] has come. */
    private fun tomAwaits(kind: String) = until {
        (tom.get("api/call/poll")["signals"] as JsonArray).forEach { got += it as JsonObject }
        // Stops once any signal collected so far has the wanted kind.
        got.any { it["kind"]!!.jsonPrimitive.content == kind }
    }

    /**
     * The payload is a JSON string nested inside the JSON body, so its inner quotes are escaped.
     */
    private fun tomSignals(id: Int, kind: String) = tom.post("api/call/signal",
        """{"call_id":$id,"kind":"$kind","payload":"{\"type\":\"$kind\",\"sdp\":\"v=0 tom\"}"}""")

    /** Admin's app calls Tom from the live tracker. */
    private fun callTomFromTracker(): Int {
        openChat("Live Tracker")
        waitText("Tom Tester")
        rule.onAllNodesWithText("📞 Call")[0].performClick()
        waitText("📞 Calling…")
        until { calls.isNotEmpty() }
        // `single` fails the test if the tap created more than one call.
        return calls.single().id
    }

    /**
     * Ends any call and advances past the 3 s ended screen, so the controller is idle for the next
     * test.
     */
    @After fun backToIdle() { CallController.hangup("ended"); later(4) }

    @Test fun trackerShowsTestersAndCallsOne() {
        // The peer reports its current view, starts a run of case 3 and passes step 0. That gives
        // the "1/3 steps" line the tracker must show.
        tom.post("api/activity/where", """{"view":"Runner","visible":true}""")
        val run = tom.post("api/features/3/start-run", "{}")["run_id"]!!.jsonPrimitive.content
        tom.post("api/runs/$run/steps/0", """{"status":"pass"}""")
        val id = callTomFromTracker()
        waitText("Runner")
        waitText("▶ TC-0003 Invite a user · admin · 1/3 steps", substring = true)
        waitText("Running 1 · Retest 0 · Assigned 1 · Unread 0", substring = true)
        // The stub holds one ringing call from the admin to the tester.
        assertEquals(listOf(ADMIN, TESTER, "ringing"), calls.single().let { listOf(it.caller, it.callee, it.status) })
        // The app's controller has picked up the call id that the stub assigned.
        until { CallController.state.callId == id }
    }

    @Test fun outgoingCallConnectsMutesAndHangsUp() {
        val id = callTomFromTracker()
        // The peer polls until the call shows up as incoming for it, then answers.
        until { (tom.get("api/call/poll")["incoming"] as? JsonObject) != null }
        tom.post("api/call/answer", """{"call_id":$id}""")
        tomSignals(id, "offer")
        waitText("🔊 On call")
        // In this direction the peer sends the offer and the app must reply with an answer.
        tomAwaits("answer")
        tap("🎙 Mute"); waitText("🔇 Unmute")
        tap("🔇 Unmute"); waitText("🎙 Mute")
        tap("Hang up")
        waitText("☎ Call ended")
        until { calls.single().endReason == "ended" }
        // After 4 s the ended card is gone; the recent-calls list is then expected to show the ↗
        // marker.
        later(4); gone("☎ Call ended")
        tap("Recent calls")
        waitText("↗")
    }

    @Test fun incomingCallIsAnsweredThenEndedByThePeer() {
        launch(ADMIN)
        waitText("Welcome Ada Admin")
        // Here the app is the callee: the app sends the offer and the peer answers it.
        val id = tom.post("api/call/start", """{"to":"$ADMIN","to_name":"Ada Admin"}""")["call_id"]!!.jsonPrimitive.content.toInt()
        waitText("📞 Incoming call")
        waitText("Tom Tester")
        tap("Answer")
        tomAwaits("offer")
        tomSignals(id, "answer")
        waitText("🔊 On call")
        tom.post("api/call/end", """{"call_id":$id,"reason":"ended"}""")
        waitText("☎ Call ended")
    }

    @Test fun incomingCallIsDeclinedAndListed() {
        launch(ADMIN)
        waitText("Welcome Ada Admin")
        tom.post("api/call/start", """{"to":"$ADMIN","to_name":"Ada Admin"}""")
        waitText("📞 Incoming call")
        tap("Decline")
        // Declining is stored as the call's end reason.
        until { calls.single().endReason == "declined" }
        later(4); gone("☎ Call ended")
        tap("More")
        rule.onNodeWithText("Chat", substring = true).performScrollTo().performClick()
        tap("Recent calls")
        waitText("🚫")
    }

    @Test fun aCallDeclinedWhileRingingResetsTheCallerToIdle() {
        val id = callTomFromTracker()
        tom.post("api/call/end", """{"call_id":$id,"reason":"declined"}""")
        gone("📞 Calling…")
        // A decline while still ringing returns the caller to idle without the ended card.
        assertTrue(rule.onAllNodesWithText("☎ Call ended").fetchSemanticsNodes().isEmpty())
    }

    @Test fun callingABusyTesterReturnsToIdle() {
        // The lead's call makes the tester busy before the admin tries to call.
        Peer(server.url, Seed.LEAD, Seed.LEAD_PASS).post("api/call/start", """{"to":"$TESTER","to_name":"Tom"}""")
        openChat("Live Tracker")
        waitText("Tom Tester")
        rule.onAllNodesWithText("📞 Call")[0].performClick()
        gone("📞 Calling…")
        // Only the lead's call exists, so the app's attempt created no second call record.
        assertEquals(1, calls.size)
    }
}
