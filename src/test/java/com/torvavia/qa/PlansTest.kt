/*
 * Tests test plans, the new-plan form, a plan's cases, milestones and test configurations through
 * MainActivity, checking each step against the stub server's db and PlanState. approvePlanOneCases
 * uses two Peer sessions to run and approve every case of seeded plan 1 outside the screens, since
 * a plan can only be closed once all its cases are approved. more opens a More entry. Tests that
 * call drop make chosen routes fail before launch, then check that the error text shows and the
 * server's plans or milestones did not change. Server state is read under synchronized(server)
 * where the screen may still be sending.
 */
package com.torvavia.qa

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.errorText
import com.torvavia.qa.stub.PlanState
import com.torvavia.qa.stub.configsOf
import com.torvavia.qa.ui.Coach
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Plans, the new-plan form, plan cases, milestones and configurations (issue 7), from MainActivity.
 * TALL keeps every button in reach; not with text fields in dialogs (robolectric#8460).
 */
class PlansTest : UiTest() {
    companion object { const val TALL = "w400dp-h1600dp" }

    /**
     * The entry is scrolled into view, because More can list it below the visible area.
     */
    private fun more(entry: String) {
        rule.onNodeWithText("More").performClick()
        rule.onNodeWithText(entry).performScrollTo().performClick()
    }
    /**
     * Polls for up to ten seconds until no node shows exactly this text.
     */
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /** Tom runs every case of seeded plan 1 (shop and wallet, P1/P2) to its sign-off and Ada approves each, so it can be closed. */
    private fun approvePlanOneCases() {
        val tom = Peer(server.url, TESTER, TESTER_PASS); val ada = Peer(server.url, ADMIN, ADMIN_PASS)
        // Features 1, 2 and 4 are the cases of plan 1. For each one, the tester finishes a run,
        // which returns tc.review_id, and the admin approves that review.
        for (fid in listOf(1, 2, 4)) {
            val run = tom.post("api/features/$fid/start-run", "{}")["run_id"]!!.jsonPrimitive.int
            val review = tom.post("api/runs/$run/finish", """{"notes":"done"}""")["tc"]!!.jsonObject["review_id"]!!.jsonPrimitive.int
            ada.post("api/features/reviews/$review/approve", "{}")
        }
    }

    @Config(qualifiers = TALL) @Test fun plansTabStartsClosesReopensDeletesAndOpens() {
        launch(ADMIN)
        rule.onNodeWithText("Plans").performClick()
        waitText("Active (1)"); waitText("Completed (1)")
        rule.onNodeWithText("Start (arm 13 min timer)", substring = true).performClick()
        rule.waitUntil(10_000) { synchronized(server) { server.db.plans[0].started } }
        approvePlanOneCases()
        // The tab switch comes after the approvals made outside the screen, and only then is the
        // close button looked for.
        rule.onNodeWithText("Completed (1)").performClick(); rule.onNodeWithText("Active (1)").performClick()
        waitText("🏁 Close plan (all approved)")
        rule.onNodeWithText("🏁 Close plan (all approved)").performClick()
        waitText("Completed (2)")
        rule.onNodeWithText("Completed (2)").performClick()
        waitText("Release 1.5 regression")
        // The first "↩ Reopen" is on the plan card and opens the confirmation; the last one is the
        // dialog's button.
        rule.onAllNodesWithText("↩ Reopen").onFirst().performClick()
        waitText("Re-open this plan?")
        rule.onAllNodesWithText("↩ Reopen").onLast().performClick()
        waitText("Active (1)")
        assertEquals("in_progress", server.db.plans[0].status)
        waitText("Release 1.5 regression")
        rule.onNodeWithText("Release 1.5 regression").performClick()
        waitText("← Plans")
        rule.onNodeWithText("← Plans").performClick()
        waitText("Release 1.5 regression")
        rule.onNodeWithText("Delete").performClick()
        waitText("No test plans yet.")
        // Deleting the reopened plan leaves no plan with id 1.
        assertTrue(server.db.plans.none { it.id == 1 })
    }

    @Config(qualifiers = TALL) @Test fun newPlanPreviewsItsCasesAndIsListed() {
        launch(ADMIN)
        rule.onNodeWithText("Plans").performClick()
        rule.onNodeWithText("＋ New").performClick()
        // With no filter the preview counts five cases. P1 brings it to two, and Web then brings
        // it to one, estimated at six minutes.
        waitText("📋 5 case(s)", substring = true)
        rule.onNodeWithText("Name (required)").performTextInput("Web P1 pass")
        rule.onNodeWithText("P1").performClick()
        waitText("📋 2 case(s)", substring = true)
        rule.onNodeWithText("🌐 Web").performClick()
        waitText("📋 1 case(s) · ⏱ est 6 min")
        rule.onNodeWithText("Create plan").performClick()
        waitText("Test Plans")
        waitText("Web P1 pass")
        val p = server.db.plans.last()
        // The new plan stores the chosen filters as lists, ["P1"] and ["web"].
        assertEquals(listOf("P1") to listOf("web"), p.priorities to p.platforms)
    }

    @Config(qualifiers = TALL) @Test fun planCasesCloneCloseAndRunWithTheChosenConfiguration() {
        // Plan 1 is limited to configuration 2, so "Safari iPhone" is offered and "Chrome desktop"
        // is not.
        server.state { PlanState() }.planConfigs[1] = listOf(2)
        approvePlanOneCases()
        Coach.init(app) // the coach card snoozed, so it covers nothing
        launch(TESTER)
        rule.onNodeWithText("Plans").performClick()
        waitText("Release 1.5 regression")
        rule.onNodeWithText("Release 1.5 regression").performClick()
        waitText("Safari iPhone")
        assertTrue(rule.onAllNodesWithText("Chrome desktop").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("Clone").performClick()
        waitText("Plan cloned ✓")
        assertEquals("Release 1.5 regression (copy)", server.db.plans.last().title)
        rule.onNodeWithText("✅ Close plan").performClick()
        waitText("Plan closed ✓")
        assertEquals("done", server.db.plans[0].status)
        rule.onNodeWithText("Safari iPhone").performClick()
        rule.onNodeWithText("Send money").performScrollTo().performClick()
        rule.waitUntil(10_000) { pings.any { it.view == "Running a Test" } }
        val run = server.db.runs.last()
        // The run started from the plan is for case 4, with the configuration chosen.
        assertEquals(4 to 2, run.featureId to run.configId)
    }

    @Test fun milestonesCreateCloseReopenDeleteAndExportCsv() {
        launch(ADMIN)
        more("🏁 Milestones / Releases")
        // The two seeded milestones have no approvals yet; the new one below makes the count
        // three.
        waitText("coverage 0.0% · 0/2 approved", substring = true)
        rule.onNodeWithText("＋ New").performClick()
        rule.onNodeWithText("Name").performTextInput("Sprint 9")
        rule.onNodeWithText("Target date").performTextInput("2027-03-01")
        rule.onNodeWithText("Create").performClick()
        rule.waitUntil(10_000) { synchronized(server) { server.state { PlanState() }.milestones.size } == 3 }
        assertEquals("2027-03-01", server.state { PlanState() }.milestones.last().due_date)
        gone("New milestone")
        // the list holds the new milestone once index 3 (the footer after it) exists
        rule.waitUntil(10_000) { runCatching { rule.onNode(hasScrollAction()).performScrollToIndex(3) }.isSuccess }
        // The last "Close" belongs to the newest milestone, which is at the end of the list.
        rule.onAllNodesWithText("Close").onLast().performClick()
        waitText("Re-open")
        rule.onNodeWithText("Re-open").performClick()
        gone("Re-open")
        rule.onNode(hasScrollAction()).performScrollToIndex(3)
        rule.onAllNodesWithText("Delete").onLast().performClick()
        gone("Sprint 9")
        rule.onNodeWithText("↗ Export").performClick()
        var sent: Intent? = null
        // Polls the activity until it has started an intent; the chooser carries the share intent
        // in EXTRA_INTENT.
        rule.waitUntil(10_000) { scenario!!.onActivity { sent = shadowOf(it).nextStartedActivity }; sent != null }
        val share = sent!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("text/csv" to "com.torvavia.qa.fileprovider", share.type to uri.authority)
        // The export is written to shots/milestones.csv in the cache and shared through the
        // FileProvider URI checked above.
        val csv = java.io.File(app.cacheDir, "shots/milestones.csv").readText()
        // The deleted milestone is absent from the export, and the seeded release is present.
        assertTrue(csv, csv.contains("\"Release 1.5\",\"1.5.0\"") && !csv.contains("Sprint 9"))
    }

    @Config(qualifiers = TALL) @Test fun planActionsOnADroppedConnectionKeepThePlanAndSaySo() {
        approvePlanOneCases()
        // Starting, closing and creating plans fail, and so does deleting an assignment, which the
        // Delete tap below uses.
        listOf("api/plans/{id}/start", "api/plans/{id}/close", "api/plans").forEach { drop("POST", it) }
        drop("DELETE", "api/assignments/{id}")
        launch(ADMIN)
        rule.onNodeWithText("Plans").performClick()
        waitText("🏁 Close plan (all approved)")
        rule.onNodeWithText("Start (arm 13 min timer)", substring = true).performClick()
        rule.onNodeWithText("🏁 Close plan (all approved)").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("＋ New").performClick()
        rule.onNodeWithText("Name (required)").performTextInput("Web P1 pass")
        rule.onNodeWithText("Create plan").performClick()
        waitText("Could not create the plan.")
        rule.onNodeWithText("← Back").performClick()
        waitText("Release 1.5 regression")
        rule.onNodeWithText("Release 1.5 regression").performClick()
        waitText("✅ Close plan")
        rule.onNodeWithText("✅ Close plan").performClick()
        waitText("Could not close the plan.")
        // the plan's start is dropped too, yet the case's run starts
        rule.onNodeWithText("Send money").performScrollTo().performClick()
        rule.waitUntil(10_000) { pings.any { it.view == "Running a Test" } }
        // The failed create leaves the two seeded plans, and plan 1 is neither started nor closed.
        synchronized(server) {
            assertEquals(2, server.db.plans.size)
            assertEquals(false to "open", server.db.plans[0].let { it.started to it.status })
        }
    }

    @Test fun milestoneChangesOnADroppedConnectionKeepTheListAndTheDialog() {
        // Creating and changing milestones fail, so the Close tap and the Create tap both leave
        // the data as it was.
        drop("POST", "api/milestones"); drop("POST", "api/milestones/{id}")
        launch(ADMIN)
        more("🏁 Milestones / Releases")
        waitText("coverage 0.0% · 0/2 approved", substring = true)
        rule.onAllNodesWithText("Close").onFirst().performClick()
        rule.onNodeWithText("＋ New").performClick()
        rule.onNodeWithText("Name").performTextInput("Sprint 9")
        rule.onNodeWithText("Create").performClick()
        waitText("Could not create the milestone.")
        // The new-milestone dialog stays open with the error, so the typed name is kept.
        waitText("New milestone")
        synchronized(server) { assertEquals(listOf("open", "open"), server.state { PlanState() }.milestones.map { it.status }) }
    }

    @Config(qualifiers = TALL) @Test fun configurationsAddAndDelete() {
        launch(ADMIN)
        more("🖥 Test configurations")
        waitText("Chrome desktop")
        rule.onNodeWithText("+ New").performClick()
        rule.onNodeWithText("Name (e.g. Chrome / Windows)").performTextInput("Edge Windows")
        rule.onNodeWithText("Browser").performTextInput("Edge")
        rule.onNodeWithText("Save").performClick()
        waitText("Configuration added ✓")
        waitText("Browser Edge")
        rule.onAllNodesWithText("Delete").onLast().performClick()
        waitText("Deleted")
        // configsOf reads the configurations on the server, and the deleted one must be gone.
        assertTrue(configsOf(server).none { it.name == "Edge Windows" })
    }

    @Config(qualifiers = TALL) @Test fun configurationWithATakenNameShowsTheServersMessage() {
        launch(ADMIN)
        more("🖥 Test configurations")
        rule.onNodeWithText("+ New").performClick()
        rule.onNodeWithText("Name (e.g. Chrome / Windows)").performTextInput("Chrome desktop")
        rule.onNodeWithText("Save").performClick()
        waitText("A configuration with this name exists.")
        // The refused duplicate name leaves the seeded count of three configurations.
        assertEquals(3, configsOf(server).size)
    }

    /**
     * No cases are approved here, so the close call is refused with the approval message, while
     * the delete call returns 403 for the tester.
     */
    @Config(qualifiers = TALL) @Test fun testersGetNoAdminPlanActionsAndTheServerKeepsItsRules() {
        Coach.init(app) // the coach card snoozed, so it covers nothing
        launch(TESTER)
        rule.onNodeWithText("Plans").performClick()
        waitText("Release 1.5 regression")
        assertTrue(rule.onAllNodesWithText("＋ New").fetchSemanticsNodes().isEmpty())
        assertTrue(rule.onAllNodesWithText("Delete").fetchSemanticsNodes().isEmpty())
        runBlocking {
            assertEquals(403, Net.api.deletePlan(1).code())
            val close = Net.api.closePlan(1, buildJsonObject { })
            assertEquals("Every test case must be approved before the plan can be closed.", close.errorText())
        }
    }
}
