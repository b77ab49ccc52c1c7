/*
 * Drives the admin screens against the stub server and checks both the screen and the stub's
 * stored state. Most tests seed state through `server.state` or `server.db`, launch as the admin
 * and open an entry from More. They wait for a label, act, then assert on the records the stub
 * holds. Failure paths use `drop` from the base class, whose routes are put back after each test.
 */
package com.torvavia.qa

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.torvavia.qa.stub.AdminState
import com.torvavia.qa.stub.Ping
import com.torvavia.qa.stub.PresenceState
import com.torvavia.qa.stub.Seed
import com.torvavia.qa.stub.finishedRun
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** Issue 11 from MainActivity, as an admin: team activity, tester work, code changes, fleet, tools, settings. */
@Config(qualifiers = "w400dp-h1600dp")
class AdminTest : UiTest() {
    /**
     * Reads a review's status from the stub database; `first` throws if no review has that id,
     * which fails the test.
     */
    private fun status(id: Int) = server.db.reviews.first { it.id == id }.status

    @Test fun teamActivityShowsTodayAndIdleAlerts() {
        val ist = ZoneId.of("Asia/Kolkata")
        // One minute after midnight in that zone, so the second ping, eight minutes later, still
        // falls on the same day there.
        val t = LocalDate.now(ist).atStartOfDay(ist).toInstant().toEpochMilli() + 60_000
        // With the idle threshold at 5 minutes, the 8-minute gap between the two pings is the
        // single idle event the screen is expected to count.
        server.state { AdminState() }.settings["idle_alert_minutes"] = "5"
        server.state { PresenceState() }.pings += listOf(Ping(TESTER, "Dashboard", true, t), Ping(TESTER, "Cases", true, t + 8 * 60_000))
        launch(ADMIN)
        openMoreEntry("⏱ Tester activity")
        waitText("⚠ Idle alerts today")
        rule.onNodeWithText("1 idle event(s)", substring = true).assertExists()
        // Two nodes carry the tester's name, one in each section the screen shows for the pings.
        assertEquals(2, rule.onAllNodesWithText("Tom Tester").fetchSemanticsNodes().size)
        rule.onNodeWithText("today").assertExists()
    }

    @Test fun todayIsMarkedWhateverDigitsTheLocaleWrites() {
        val was = Locale.getDefault()
        // A locale whose number formatting may use non-Latin digits; the "today" marker must still
        // be found.
        Locale.setDefault(Locale("ar", "EG"))
        try {
            server.state { PresenceState() }.pings += Ping(TESTER, "Dashboard", true, System.currentTimeMillis())
            launch(ADMIN)
            openMoreEntry("⏱ Tester activity")
            // Restoring the default matters because the locale is JVM-wide and would leak into
            // later tests.
            waitText("today")
        } finally { Locale.setDefault(was) }
    }

    @Test fun testerWorkBulkApprovesAndVerifies() {
        // Three signed-off reviews: a clean pass, a failed step with no note, and one belonging to
        // another user.
        val clean = server.db.finishedRun(1, TESTER).reviewId
        val dirty = server.db.finishedRun(2, TESTER, fail = true, note = false).reviewId
        val lead = server.db.finishedRun(4, Seed.LEAD).reviewId
        launch(ADMIN)
        openMoreEntry("🗂 Tester work review")
        waitText("Leo Lead")
        rule.onNodeWithText("Tom Tester").performClick()
        // Only the tester's two reviews are listed, not the lead's.
        waitText("2 review(s)")
        rule.onNodeWithText("Guest checkout", useUnmergedTree = true).performClick()
        waitText("Sign-off evidence")
        // Clicks the second toggleable node on screen.
        rule.onAllNodes(isToggleable())[1].performClick()
        rule.onNodeWithText("Note (optional)").performTextInput("Looks right")
        rule.onNodeWithText("✔ Approve 1 selected").performClick()
        waitText("Approved 1 ✓")
        assertEquals("Looks right", server.db.reviews.first { it.id == clean }.approval_note)
        rule.onNodeWithText("All statuses").performClick()
        rule.onNode(hasText("Approved") and hasAnyAncestor(isPopup())).performClick()
        waitText("1 review(s)")
        rule.onNodeWithText("Last 30 days").performClick()
        rule.onNode(hasText("Last 7 days") and hasAnyAncestor(isPopup())).performClick()
        rule.onNodeWithText("🛡 Verify & auto-approve").performClick()
        rule.onNodeWithText("Verify & auto-approve all").performClick()
        waitText("🛡 Verify gate result")
        rule.onNodeWithText("• Review #$dirty — a failed or skipped step has no note").assertExists()
        // The bulk approval approved the clean review. The gate reopened the one whose failed step
        // lacks a note. The lead's review was never in this list, so it stays signed off.
        assertEquals(listOf("approved", "reopened", "signed_off"), listOf(status(clean), status(dirty), status(lead)))
    }

    @Test fun codeChangesSignOffThenApprove() {
        launch(ADMIN)
        openMoreEntry("🧩 Code Changes")
        waitText("Faster checkout")
        rule.onNodeWithText("Sign off").performClick()
        // Waits up to 10 s until exactly two Approve nodes exist after the sign-off.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Approve").fetchSemanticsNodes().size == 2 }
        val changes = server.state { AdminState() }.changes
        // The stub records both the new status and the admin as the signer.
        assertEquals("signed_off" to ADMIN, changes[0].status to changes[0].signoff_by)
        rule.onAllNodesWithText("Approve")[1].performClick()
        waitText("Approved ✓")
        assertEquals("approved", changes[0].status)
    }

    @Test fun codeChangesOnADroppedConnectionSayTheyFailed() {
        // `drop` closes the exchange and throws without calling the route's handler, so the stub
        // never applies either change.
        drop("POST", "api/code/changes/{id}/signoff"); drop("POST", "api/code/changes/{id}/approve")
        launch(ADMIN)
        openMoreEntry("🧩 Code Changes")
        waitText("Faster checkout")
        rule.onNodeWithText("Sign off").performClick()
        waitText("Sign-off failed")
        rule.onNodeWithText("Approve").performClick()
        waitText("Approve failed")
        // Both actions failed, so the change is still in its seeded state.
        assertEquals("pending", server.state { AdminState() }.changes[0].status)
    }

    @Test fun fleetSweepCountsHealthyApps() {
        launch(ADMIN)
        openMoreEntry("📡 Fleet health")
        // Expects the seeded fleet to have two healthy apps out of three, with one of them shown
        // as down.
        waitText("2/3")
        rule.onNodeWithText("1 open high-severity bug(s)", substring = true).assertExists()
        rule.onNodeWithText("down").assertExists()
    }

    @Test fun toolsProbeTlsAndDnsOnThisMachine() {
        launch(ADMIN)
        openMoreEntry("🛠️ Tools")
        waitText("🌐 HTTP probe")
        // A plain HTTP site on this machine (the stub serves one request at a time, so not itself).
        val site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A 204 reply with length -1 sends no body.
        site.createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
        site.start()
        rule.onNodeWithText("https://").performTextReplacement("http://127.0.0.1:${site.address.port}/health")
        rule.onNodeWithText("Probe").performClick()
        waitText("status: 204", true)
        rule.onAllNodesWithText("Host")[0].performTextInput("127.0.0.1:${site.address.port}")
        rule.onNodeWithText("Inspect").performClick()
        // Inspecting a plain HTTP endpoint is expected to report `ok: false`.
        waitText("ok: false", true)
        // The site is no longer needed: DNS resolution of localhost does not contact it.
        site.stop(0)
        rule.onAllNodesWithText("Host")[1].performTextInput("localhost")
        rule.onNodeWithText("Resolve").performScrollTo().performClick()
        // Passes once a node shows an ips list that contains the loopback address.
        rule.waitUntil(10_000) {
            rule.onAllNodes(hasText("ips: [", true) and hasText("127.0.0.1", true)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test fun settingsSaveAndReload() {
        launch(ADMIN)
        openMoreEntry("⚙️ Settings")
        waitText("Integration settings")
        rule.onNodeWithText("GitHub owner").performTextInput("torvavia")
        rule.onNodeWithText("Save settings").performScrollTo().performClick()
        waitText("Saved ✓")
        // The save reached the stub's settings map under this key.
        assertEquals("torvavia", server.state { AdminState() }.settings["github_owner"])
        // Going back and reopening makes the screen load the value from the server again, rather
        // than show what was typed.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        openMoreEntry("⚙️ Settings")
        waitText("torvavia")
    }
}
