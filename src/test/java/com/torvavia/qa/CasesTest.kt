/*
 * Exercises the Cases tab, case detail, the create and edit form, and config comparison against
 * the stub. Helpers wrap each tap or typed value in a wait for its label, and `pick` chooses from
 * a dropdown popup. Setup that must exist before the UI opens is done through `Net.api` after
 * `loginAs`, for example finished runs for sign-off or changed metadata. Tests that check loss or
 * stale data use `around` and `drop` on stub routes, then assert that a wanted state never appears
 * within a short timeout.
 */
package com.torvavia.qa

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.torvavia.qa.data.Net
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Issue 4: the Cases tab, case detail, create/edit, compare. */
@Config(qualifiers = "w480dp-h3000dp")
class CasesTest : UiTest() {
    fun tap(text: String, i: Int = 0) {
        // If the label never appears, every root's semantics tree is printed before the failure is
        // rethrown, to show what was on screen; `i` chooses among nodes with equal text.
        runCatching { waitText(text) }.onFailure { rule.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { r ->
            println(rule.onAllNodes(isRoot())[r].printToString(99)) }; throw it }
        rule.onAllNodesWithText(text)[i].performClick()
    }
    fun type(label: String, text: String) { waitText(label); rule.onNodeWithText(label).performTextInput(text) }
    fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /** Opens the dropdown showing [current] and picks [option] from its menu. */
    fun pick(current: String, option: String) {
        tap(current)
        // Restricts the match to the open popup, so the dropdown's own label is not matched.
        rule.onNode(hasText(option) and hasAnyAncestor(isPopup())).performClick()
    }
    /**
     * The Start run button is taken as the sign that the case detail has loaded.
     */
    fun openCase(name: String) { launch(ADMIN); tap("Cases"); tap(name); waitText("▶ Start run") }

    /** Runs case [fid] through the API to its sign-off (a signed-off review), on configuration [cfg]. */
    fun signOff(fid: Int, cfg: Int = 0) = runBlocking {
        // `config_id` is sent only for a positive `cfg`; `body()!!` fails the test if starting the
        // run failed.
        val run = Net.api.startRun(fid, buildJsonObject { if (cfg > 0) put("config_id", cfg) }).body()!!.run_id
        Net.api.finishRun(run, buildJsonObject { put("notes", "done") })
    }

    /** Plays the gallery: answers the app's last picker request with a picture file. */
    fun galleryAnswers() {
        // Four arbitrary bytes are enough to stand in for a picture file.
        val f = File(app.cacheDir, "shot.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        // Settles the UI first, so the picker request has been started before it is read.
        rule.waitForIdle()
        scenario!!.onActivity {
            // Takes the activity's pending for-result request and answers it with RESULT_OK and
            // the file's URI.
            val req = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        }
    }

    /**
     * Each `pick` names the dropdown by its current text, so it has to follow the value chosen
     * before it.
     */
    @Test fun browseAndFilterCases() {
        launch(TESTER); tap("Cases")
        waitText("Guest checkout")
        pick("All apps", "Wallet"); waitText("Send money"); gone("Guest checkout")
        pick("Any priority", "P3"); waitText("Change avatar"); gone("Send money")
        pick("P3", "Any priority"); pick("Any type", "regression"); waitText("Send money"); gone("Change avatar")
        pick("All statuses", "Retest"); waitText("0 test case(s)")
        pick("Retest", "All"); pick("regression", "Any type"); waitText("2 test case(s)")
        type("Search", "avatar"); tap("Apply"); waitText("1 test case(s)")
        tap("Change avatar"); waitText("2. Upload a picture")
    }

    @Test fun aLateAnswerForEarlierFiltersDoesNotReplaceTheList() {
        var held = false
        // the Wallet list answers only after the Wallet P3 list
        around("GET", "api/features") { next ->
            if (q("app_id") == "wallet" && q("priority") == "") { (server as Object).wait(1500); held = true }
            // Holds the Wallet request that has an empty priority for up to 1.5 s on the server's
            // monitor, so it answers after the Wallet P3 request.
            next()
        }
        launch(TESTER); tap("Cases")
        waitText("Guest checkout")
        pick("All apps", "Wallet"); pick("Any priority", "P3"); waitText("Change avatar")
        rule.waitUntil(10_000) { held }
        // `runCatching` fails only when the wait times out, so the assertion means the late answer
        // never put its rows back within 2 s.
        assertTrue(runCatching { rule.waitUntil(2_000) { rule.onAllNodesWithText("Send money").fetchSemanticsNodes().isNotEmpty() } }.isFailure)
    }

    @Test fun approveRejectAssignAndClear() {
        // Logging in through the API gives `signOff` a session. Two sign-offs leave a second
        // review once the first has been approved.
        loginAs(ADMIN, ADMIN_PASS); signOff(1); signOff(1)
        openCase("Guest checkout")
        tap("✔ Approve"); waitText("Approved ✓"); waitText("Passed · approved")
        tap("Reject"); waitText("Rejected"); waitText("Retest")
        pick("Pick tester", "Leo Lead"); tap("Assign"); waitText("Assigned to lead@torvavia.test")
        tap("Clear assignment"); waitText("Assignment cleared ✓"); gone("Assigned to lead@torvavia.test")
    }

    @Test fun skipAttachDeleteAndClone() {
        openCase("Guest checkout")
        tap("🚫 Not relevant"); waitText("Not relevant: Not applicable to this app")
        tap("Relevant again"); waitText("🚫 Not relevant")
        tap("Attach picture"); galleryAnswers(); waitText("Attached ✓"); waitText("Attachments (1)")
        tap("Delete"); waitText("Attachments (0)")
        tap("Clone"); waitText("Guest checkout (copy)")
        assertTrue(server.db.features.any { it.name == "Guest checkout (copy)" })
    }

    @Test fun diffVersionsStartRunAndOpenCompareAndEdit() {
        loginAs(ADMIN, ADMIN_PASS)
        // Changing priority and a custom value creates a second version, so the v1 to v2 diff
        // shows P1 → P3.
        runBlocking { Net.api.updateFeatureMeta(1, buildJsonObject { put("priority", "P3"); put("custom_values", buildJsonObject { put("component", "Cart") }) }) }
        openCase("Guest checkout")
        pick("From", "v1"); pick("To", "v2"); tap("Diff"); waitText("priority: P1 → P3")
        tap("Compare"); waitText("Config comparison"); tap("← Back")
        tap("✏️ Edit"); waitText("Edit test case"); tap("‹ Back")
        pick("No configuration", "Safari iPhone · Safari / iOS 18 / iPhone 15 / 393x852")
        pick("No dataset", "Guest buyers"); pick("Row 1", "Row 2: email=bob@example.test, card=5500 0000 0000 0004")
        tap("▶ Start run"); gone("▶ Start run")
        val run = server.db.runs.last()
        // Expected values: case 1, configuration 2, dataset 1, and row index 1 for the row
        // labelled "Row 2", so stored rows count from zero.
        assertEquals(listOf(1, 2, 1, 1), listOf(run.featureId, run.configId, run.datasetId, run.datasetRow))
    }

    @Test fun createCaseThenEditIt() {
        launch(ADMIN); tap("Cases"); tap("＋ Add cases"); waitText("New test case")
        type("Case name", "Refund an order")
        tap("＋ Add step"); type("Action", "Ask for a refund")
        // The first attempt is refused until the required Component field is filled.
        tap("＋ Create case"); waitText("Required custom field: Component")
        type("Component *", "Payments")
        tap("＋ Create case"); waitText("Component: Payments"); waitText("1. Ask for a refund")
        tap("✏️ Edit"); waitText("Edit test case"); pick("P2", "P4"); tap("💾 Save changes")
        waitText("Versions (3)"); waitText("P4")
        val f = server.db.features.single { it.name == "Refund an order" }
        // Both the edited priority and the single authored step reached the stub.
        assertEquals("P4" to "Ask for a refund", f.priority to f.test_steps.single().action)
    }

    @Test fun compareACaseAcrossConfigurations() {
        loginAs(ADMIN, ADMIN_PASS); signOff(2, cfg = 1); signOff(2, cfg = 2)
        // Approves only the review from the run on configuration 2.
        runBlocking { Net.api.approveReview(server.db.runs.last().reviewId, com.torvavia.qa.data.NoteReq("")) }
        launch(ADMIN); tap("More"); tap("📊 Config comparison")
        tap("○ TC-0002 · Search by name"); tap("Firefox Linux"); tap("Compare")
        waitText("Awaiting approval"); waitText("Passed · approved")
        // The chosen configuration is expected to appear once on the comparison screen.
        assertEquals(1, rule.onAllNodesWithText("Firefox Linux").fetchSemanticsNodes().size)
    }

    // Rules the jobs rest on.

    @Test fun creatingWithoutStepsFallsBackToBulkCreateThenPatchesCustomValues() {
        // No step is added, so the case is created with only a name and a custom value.
        launch(ADMIN); tap("Cases"); tap("＋ Add cases")
        type("Case name", "Bare case")
        type("Component *", "Search")
        tap("＋ Create case"); waitText("Component: Search")
        assertEquals("Bare case", server.db.features.last().name)
    }

    @Test fun whatTheCaseFormCouldNotSaveOrLoadIsSaidAndNothingIsOverwritten() {
        // Both follow-up requests drop, so the case exists without steps or custom fields.
        drop("POST", "api/features/author-steps"); drop("POST", "api/features/{fid}/meta")
        launch(ADMIN); tap("Cases"); tap("＋ Add cases")
        type("Case name", "Refund an order")
        tap("＋ Add step"); type("Action", "Ask for a refund")
        type("Component *", "Payments")
        tap("＋ Create case"); waitText("was created without its steps and custom fields", substring = true)
        assertTrue(server.db.features.single { it.name == "Refund an order" }.test_steps.isEmpty())

        // Puts the routes back mid-test and clears the restore list, so only the next `drop`
        // remains to be undone by the @After hook.
        restoreRoutes()
        tap("‹ Back"); tap("Guest checkout"); waitText("✏️ Edit")
        drop("GET", "api/features/{id}/reviews")
        tap("✏️ Edit"); waitText("Could not load the case.")
        tap("💾 Save changes")
        // True while the stored case still has its seeded priority and its three steps.
        val kept = { synchronized(server) { server.db.features.first { it.name == "Guest checkout" }.let { it.priority == "P1" && it.test_steps.size == 3 } } }
        // Saving a form that failed to load must not change the stored case within 2 s.
        assertTrue(runCatching { rule.waitUntil(2_000) { !kept() } }.isFailure)
    }

    @Test fun notRelevantCasesLeaveTheListForTheirOwnFilter() {
        openCase("Search by name"); tap("🚫 Not relevant"); waitText("Relevant again"); tap("← Test cases")
        // Marking one case not relevant removes it from the default list. The not-relevant filter
        // then shows it.
        waitText("4 test case(s)"); pick("All statuses", "🚫 Not relevant"); waitText("Not relevant (1)")
        waitText("Search by name")
    }

    @Test fun testersSeeNoReviewOrAssignmentActions() {
        loginAs(ADMIN, ADMIN_PASS); signOff(1)
        launch(TESTER); tap("Cases"); tap("Guest checkout"); waitText("▶ Start run")
        // Neither approve nor assignment controls are rendered for a tester, even with a
        // signed-off review present.
        assertTrue(rule.onAllNodesWithText("✔ Approve").fetchSemanticsNodes().isEmpty())
        assertTrue(rule.onAllNodesWithText("Assignment").fetchSemanticsNodes().isEmpty())
    }
}
