/*
 * Covers requirements, traceability and baselines from MainActivity against the stub server.
 * Helpers read snapshots of the stub's requirement and baseline state under the server lock, so
 * assertions never race the stub's handlers. UI steps wait through waitText, gone or until, all
 * bounded at ten seconds, before each check. The admin tests change baselines; the tester tests
 * check which controls and API calls are refused.
 */
package com.torvavia.qa

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.errorText
import com.torvavia.qa.stub.BaselineState
import com.torvavia.qa.stub.RequirementState
import com.torvavia.qa.ui.Coach
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * Requirements, traceability and baselines (issue 8), from MainActivity. TALL keeps every button in
 * reach; not with text fields in dialogs (robolectric#8460).
 */
class RequirementsTest : UiTest() {
    companion object { const val TALL = "w400dp-h1600dp" }

    /**
     * toList copies under the lock, so the test works on a snapshot and not on the live list the
     * stub is changing.
     */
    private val reqs get() = synchronized(server) { server.state { RequirementState() }.reqs.toList() }
    /**
     * BaselineState takes the stub database when it is first created, so its seed baselines exist
     * before any test reads them.
     */
    private val baselines get() = synchronized(server) { server.state { BaselineState(server.db) }.list.toList() }
    private fun more(entry: String) {
        rule.onNodeWithText("More").performClick()
        // Scrolls first, because the entry may lie below the fold of the More list.
        rule.onNodeWithText(entry).performScrollTo().performClick()
    }
    /**
     * Waits until no node shows the text, which the test uses as proof that a filter, deletion or
     * dialog took effect.
     */
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /** A tester, with the coach card snoozed so it covers none of More's entries. */
    private fun launchTester() { Coach.init(app); launch(TESTER) }
    private fun until(check: () -> Boolean) = rule.waitUntil(10_000, check)

    @Test fun requirementsFilterCreateEditLinkUnlinkAndDelete() {
        launchTester()
        more("📋 Requirements")
        waitText("Guests can check out")
        // Opens the status filter and picks the last "review" node, which is the menu item. After
        // that, only requirements in review remain listed.
        rule.onNodeWithText("All statuses").performClick()
        rule.onAllNodesWithText("review").onLast().performClick()
        gone("Guests can check out"); waitText("Products can be found by name")
        // The first "review" node is the filter, which now shows the chosen status. Reopening it
        // and choosing "All statuses" clears the filter.
        rule.onAllNodesWithText("review").onFirst().performClick()
        rule.onNodeWithText("All statuses").performClick()
        rule.onNodeWithText("＋ New").performClick()
        rule.onNodeWithText("Title").performTextInput("Refunds are possible")
        rule.onNodeWithText("Save").performClick()
        // The test waits on the stub, not the UI, so it continues only once the create request has
        // stored the requirement.
        until { reqs.any { it.title == "Refunds are possible" } }
        rule.onNodeWithText("Search").performTextInput("refund")
        gone("Guests can check out")
        rule.onNodeWithText("Refunds are possible").performClick()
        // A new requirement has no linked cases, so the detail view reports a gap and 0% coverage.
        waitText("No covering cases — gap.")
        waitText("0% covered")
        rule.onNodeWithText("Edit").performClick()
        // The editable field is matched by its set-text action as well as its text, since the same
        // title is also shown as plain text.
        rule.onNode(hasSetTextAction() and hasText("Refunds are possible")).performTextReplacement("Refunds within 30 days")
        rule.onNodeWithText("Save").performClick()
        // The newly created requirement is the last entry in the stub's list, so last() is the one
        // being edited.
        until { reqs.last().title == "Refunds within 30 days" }
        rule.onNodeWithText("Link case").performClick()
        rule.onNodeWithText("Search cases").performTextInput("avatar")
        waitText("TC-0005 Change avatar")
        rule.onNodeWithText("TC-0005 Change avatar").performClick()
        // Linking the avatar case stores case id 5 on the requirement; the count line then reads
        // (1).
        until { synchronized(server) { reqs.last().caseIds == listOf(5) } }
        waitText("Linked cases (1)")
        rule.onNodeWithText("Unlink").performClick()
        waitText("Linked cases (0)")
        rule.onNodeWithText("Bug #").performTextInput("1")
        rule.onNodeWithText("Link bug").performClick()
        waitText("#1 Pay button does nothing")
        // Linking bug 1 through the number field stores issue id 1.
        assertEquals(listOf(1), reqs.last().issueIds)
        rule.onNodeWithText("Unlink").performClick()
        gone("#1 Pay button does nothing")
        rule.onNodeWithText("Delete").performClick()
        waitText("＋ New")
        // After deletion no requirement with the edited title remains in the stub.
        assertTrue(reqs.none { it.title.startsWith("Refunds") })
    }

    @Test fun linkingAnUnknownBugShowsTheServersMessage() {
        launchTester()
        more("📋 Requirements")
        waitText("Guests can check out")
        rule.onNodeWithText("Guests can check out").performClick()
        waitText("Linked cases (1)")
        // Bug 99 does not exist in the stub, so the server's "No such bug" message is shown and
        // nothing is linked.
        rule.onNodeWithText("Bug #").performTextInput("99")
        rule.onNodeWithText("Link bug").performClick()
        waitText("No such bug")
        // reqs[0] is the opened requirement; its issue list must stay empty after the refused
        // link.
        assertTrue(reqs[0].issueIds.isEmpty())
    }

    @Config(qualifiers = TALL) @Test fun traceabilityMatrixShowsCoveringCasesAndGaps() {
        launchTester()
        more("🕸️ Traceability matrix")
        // With all apps selected, three requirements and one gap are counted, and the uncovered
        // one shows "TC-1 untested".
        waitText("3 requirement(s)")
        waitText("1 gap(s)")
        waitText("TC-1 untested")
        rule.onNodeWithText("All apps").performClick()
        rule.onNodeWithText("Wallet").performClick()
        // Filtering to Wallet leaves one requirement and no gaps, so the gap line disappears.
        waitText("1 requirement(s)")
        gone("1 gap(s)")
    }

    @Test fun baselinesCreateTheMasterALaterOneAndABranch() {
        launch(ADMIN)
        more("🌿 Baselines")
        waitText("checkout-rework")
        // Switches the app picker from Shop to Wallet, which has no baselines in the seed.
        rule.onNodeWithText("Shop").performClick()
        rule.onNodeWithText("Wallet").performClick()
        waitText("No baselines for this app yet.")
        for (name in listOf("Wallet 1.0", "Wallet 1.1")) {
            rule.onNodeWithText("＋ New").performClick()
            rule.onNodeWithText("Name").performTextInput(name)
            rule.onNodeWithText("Create").performClick()
            // Each create is confirmed in the stub, and its dialog closes, before the next create
            // starts.
            until { baselines.any { it.name == name } }
            gone("New baseline for Wallet")
        }
        waitText("MASTER"); waitText("Wallet 1.1")
        // The first baseline made for an app becomes master and the later one does not: [true,
        // false].
        assertEquals(listOf(true, false), baselines.filter { it.app == "wallet" }.map { it.master })
        // The first Branch button belongs to Wallet 1.1, as the dialog title confirms.
        rule.onAllNodesWithText("Branch").onFirst().performClick()
        waitText("Branch from Wallet 1.1")
        rule.onNodeWithText("Name").performTextInput("hotfix")
        rule.onNodeWithText("Create").performClick()
        until { baselines.any { it.name == "hotfix" } }
        // The branch is appended last, and its parent is Wallet 1.1's id.
        assertEquals(baselines.first { it.name == "Wallet 1.1" }.id, baselines.last().parent)
    }

    @Config(qualifiers = TALL) @Test fun baselinesDiffAndMergeWithAResolutionPerCase() {
        launch(ADMIN)
        more("🌿 Baselines")
        waitText("checkout-rework")
        // Diffs the first listed baseline, checkout-rework. Compare reports one changed case with
        // its name and step-count changes.
        rule.onAllNodesWithText("Diff").onFirst().performClick()
        waitText("Diff checkout-rework")
        rule.onNodeWithText("Compare").performClick()
        waitText("~1 changed")
        waitText("name: Guest checkout → Guest checkout (one page); steps: 3 → 2")
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithText("Merge").performClick()
        waitText("Master (frozen)")
        rule.onNodeWithText("Preview").performClick()
        // The per-case resolution buttons are looked up in the unmerged tree, and the test waits
        // for them after the preview loads.
        until { rule.onAllNodesWithText("Take target", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Take target", useUnmergedTree = true).performClick()
        rule.onNodeWithText("Apply merge").performClick()
        gone("Merge checkout-rework →")
        // Choosing "Take target" for the changed case keeps the master's original name for case 1
        // after the merge.
        assertEquals("Guest checkout", baselines.first { it.master }.cases.getValue(1).name)
    }

    @Config(qualifiers = TALL) @Test fun testersOnlyDiffBaselinesAndNoBaselineDiffsItself() {
        launchTester()
        more("🌿 Baselines")
        waitText("checkout-rework")
        // A tester sees no New, Branch or Merge controls; each label is also the assertion message
        // when one is found.
        listOf("＋ New", "Branch", "Merge").forEach { assertTrue(it, rule.onAllNodesWithText(it).fetchSemanticsNodes().isEmpty()) }
        // The API itself refuses a diff of baseline 2 against itself and returns the server's
        // message.
        runBlocking { assertEquals("A baseline cannot be diffed against itself.", Net.api.baselineDiff(2, 2).errorText()) }
    }
}
