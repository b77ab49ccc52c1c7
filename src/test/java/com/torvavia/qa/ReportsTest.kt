/*
 * Drives the report screens end to end from MainActivity against the stub server: My Work,
 * notifications, coverage, dashboards and tester credits. Tests seed extra runs with finishedRun
 * before or after launch and then open a More entry. They wait on visible text or on presence
 * pings the app sends to the stub. Checks read the stub's state or database directly. The two
 * helper extensions are shared with other UI tests.
 */
package com.torvavia.qa

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.torvavia.qa.stub.ReportState
import com.torvavia.qa.stub.Seed
import com.torvavia.qa.stub.finishedRun
import com.torvavia.qa.ui.Coach
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Opens a More entry (its text may carry a count), with the coach card (over the list's foot) put away. */
fun UiTest.openMoreEntry(entry: String, unsnooze: Boolean = false) {
    // The dismiss runs on the activity's thread, so the coach card cannot cover the entry about to
    // be clicked.
    scenario!!.onActivity { Coach.dismiss() }
    // Removing coach_snooze lets the coach card come back for tests that check it. commit() writes
    // synchronously, so the preference is gone before the tab opens.
    if (unsnooze) app.getSharedPreferences("finiteqa_user", 0).edit().remove("coach_snooze").commit()
    // The node must also be clickable, which keeps other nodes whose text is "More" from matching.
    rule.onNode(hasText("More") and hasClickAction()).performClick()
    // The entry is matched as a substring because a trailing count such as "(2)" may change with
    // the seed data.
    waitText(entry, true)
    rule.onNodeWithText(entry, substring = true).performScrollTo().performClick()
}

/** Waits for the stub to get a presence ping of [view] (polled with pauses that let the app run). */
fun UiTest.waitForPing(view: String) {
    // At most 100 polls of 100 ms each, plus an idle wait per poll, so about ten seconds before
    // giving up.
    repeat(100) { if (pings.any { it.view == view }) return; Thread.sleep(100); rule.waitForIdle() }
    // The failure message lists every view pinged so far, to show where navigation went instead.
    throw AssertionError("no ping $view: ${pings.map { it.view }}")
}

/** Issue 10 from MainActivity: my work, notifications, coverage, dashboards, tester credits. */
@Config(qualifiers = "w400dp-h1600dp")
class ReportsTest : UiTest() {
    @Test fun myWorkRunsAndOpensCases() {
        launch(TESTER)
        waitText("Welcome Tom Tester")
        // The reopened run is seeded after login, so My Work shows two items: one needing retest
        // and one assigned.
        server.db.finishedRun(1, TESTER, "reopened")
        openMoreEntry("🎯 My Work (2)", unsnooze = true)
        waitText("🔁 Needs retest (1)")
        waitText("📋 Assigned to me (1)")
        // Waits until the coach's data has seen the retest item; only then does the card's hint
        // about the screenshot appear.
        rule.waitUntil(10_000) { Coach.data?.retest == 1 }
        rule.onNodeWithText("The last step needs a screenshot").assertExists()
        rule.onNodeWithText("Invite a user", useUnmergedTree = true).performClick()
        // The "Test Case" ping shows that the click opened a test case.
        waitForPing("Test Case")
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitText("Run test")
        // Index 1 takes the second "Run test" button. The assertion below expects a run on feature
        // 3 by the tester.
        rule.onAllNodesWithText("Run test")[1].performClick()
        waitForPing("Running a Test")
        assertTrue(server.db.runs.any { it.featureId == 3 && it.tester == TESTER })
    }

    @Test fun notificationsMarkReadAndOpen() {
        launch(TESTER)
        openMoreEntry("🔔 Notifications")
        waitText("Bug #2 assigned to you")
        rule.onNodeWithText("Welcome to QA").performClick()
        // The stub's report state is read under the server lock, because the stub updates it from
        // its own threads. Notification 1 counts as read once opened.
        rule.waitUntil(10_000) { synchronized(server) { 1 in server.state { ReportState() }.read[TESTER].orEmpty() } }
        rule.onNodeWithText("Mark all read").performClick()
        // The "Mark all read" button disappearing is the signal that all three notifications were
        // marked read.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Mark all read").fetchSemanticsNodes().isEmpty() }
        assertEquals(3, server.state { ReportState() }.read[TESTER]!!.size)
        rule.onNodeWithText("Bug #2 assigned to you").performClick()
        waitForPing("Bug")
    }

    /**
     * Both runs are seeded before launch so the coverage figures include them. One is approved for
     * the tester, and one failed for the lead.
     */
    @Test fun coverageShowsFiguresAndSharesTheReport() {
        server.db.finishedRun(1, TESTER, "approved")
        server.db.finishedRun(4, Seed.LEAD, fail = true)
        launch(TESTER)
        openMoreEntry("📊 Coverage & pass rate")
        waitText("40.0%")
        waitText("50.0%")
        rule.onNodeWithText("Trend (last 30 day(s))").performScrollTo()
        listOf("Burndown", "Defect trend", "Throughput").forEach { rule.onNodeWithText(it).performScrollTo() }
        // The row is reached through the scrollable container, because the Admin Console row may
        // not be composed until the list scrolls.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Admin Console"))
        rule.onNodeWithText("0/1 executed · 0 approved · 0 failed · 1 to test").assertExists()
        rule.onNodeWithText("Share report").performClick()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Sharing starts a chooser activity. The test waits until Robolectric records it, then
        // takes it off the queue.
        rule.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The wrapped send intent is read with the typed getParcelableExtra form. Its MIME type
        // must be HTML.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/html", send.type)
    }

    @Test fun dashboardOpensWithItsWidgets() {
        launch(TESTER)
        openMoreEntry("📈 Dashboards")
        waitText("Coverage and delivery for the release")
        rule.onNodeWithText("Release health").performClick()
        waitText("Coverage & pass rate")
        listOf("Burndown", "Defect trend", "Throughput", "Risk heatmap").forEach { rule.onNodeWithText(it).performScrollTo() }
    }

    @Test fun creditsLeaderboard() {
        server.db.finishedRun(1, TESTER, "approved")
        server.db.finishedRun(2, TESTER, "approved")
        // Both the tester's two approved cases and the lead's approved run without evidence appear
        // on the leaderboard. The totals shown are 22 and 10.
        server.db.finishedRun(4, Seed.LEAD, "approved", evidence = false)
        launch(TESTER)
        openMoreEntry("🏅 Tester credits")
        waitText("Tom Tester")
        rule.onNodeWithText("2 approved cases").assertExists()
        rule.onNodeWithText("22").assertExists()
        rule.onNodeWithText("Leo Lead").assertExists()
        rule.onNodeWithText("10").assertExists()
    }

    @Test fun noSavedDashboardsOffersTheOverview() {
        // Clearing the stub's saved dashboards before launch makes the screen show its empty state
        // with the default overview.
        server.state { ReportState() }.dashboards.clear()
        launch(TESTER)
        openMoreEntry("📈 Dashboards")
        waitText("No saved dashboards — tap for the default overview")
        rule.onNodeWithText("Overview").performClick()
        waitText("Coverage & pass rate")
        rule.onNodeWithText("Burndown").assertExists()
    }
}
