/*
 * Runs the defect screens in MainActivity against the stub server and checks each UI step through
 * the app's own Net.api client or the issue's raw JSON. The helpers wrap common steps: gone waits
 * for text to vanish, click waits for text and taps the first clickable match, and type fills a
 * labelled field. issue and rawIssue fetch one issue by id. Tests tagged TALL run on a 400×2000dp
 * screen, while the one that types into dialog fields keeps the default size. Tests that call drop
 * make chosen routes fail first, then check the error text and that the server's data did not
 * change. The last tests call the API alone to check which changes the server accepts or refuses.
 */
package com.torvavia.qa

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.torvavia.qa.data.Issue
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.errorText
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Defects: the Bugs list, reporting a bug, the bug detail and the issue board, through MainActivity. */
class DefectsTest : UiTest() {
    /**
     * Polls for up to ten seconds until no node shows exactly this text.
     */
    private fun gone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun click(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        waitText(text, substring)
        // The first clickable match is used, so the same label shown as plain text elsewhere does
        // not make the lookup ambiguous; runCatching swallows the scroll error a node with no
        // scrollable parent raises, and the click still runs.
        return rule.onAllNodes(hasText(text, substring) and hasClickAction())[0].apply { runCatching { performScrollTo() }; performClick() }
    }
    /**
     * onNodeWithText needs exactly one node with this label; the scroll attempt may fail quietly,
     * as in click.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).apply { runCatching { performScrollTo() }; performTextInput(text) }
    /**
     * Loads the whole list and picks by id; first throws when the id is absent, and body()!!
     * throws when the call fails.
     */
    private fun issue(id: Int): Issue = runBlocking { Net.api.issues().body()!!.issues.first { it.id == id } }
    private fun rawIssue(id: Int): JsonObject = runBlocking {
        (Net.api.issuesRaw().body()!!["issues"] as JsonArray).map { it as JsonObject }.first { it["id"]!!.jsonPrimitive.content == "$id" }
    }
    private fun picture(name: String): Uri = Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(byteArrayOf(1, 2, 3, 4)) })

    @Config(qualifiers = TALL) @Test fun bugsListFiltersAndOpensABug() {
        launch(TESTER)
        click("Bugs")
        waitText("#3 Typo on invite page")
        // Choosing Wallet narrows the list to that app: #3 disappears and #2 stays.
        click("All apps"); click("Wallet")
        gone("#3 Typo on invite page"); waitText("#2 Avatar upload is blurry")
        click("Wallet"); click("All apps")
        // After going back to all apps, the "payments" tag filter hides #2, and #1 is still listed
        // for the click that follows.
        type("Tag", "payments"); click("Apply")
        gone("#2 Avatar upload is blurry")
        click("#1 Pay button does nothing")
        waitText("‹ Back to defects"); waitText("Seen on staging too.")
    }

    @Config(qualifiers = TALL) @Test fun reportsABugWithASharedPictureAndGalleryEvidence() {
        // An ACTION_SEND intent with an image in EXTRA_STREAM opens Report Bug with that picture
        // already attached, shown as "1 attached".
        val scenario = launch(TESTER, Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture("shared.png")))
        waitText("Report Bug"); waitText("1 attached")
        click("🖼 Gallery")
        scenario.onActivity { a ->
            val sa = shadowOf(a)
            // Answers the gallery request with RESULT_OK and a second picture, which raises the
            // count to "2 attached".
            sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picture("gallery.png")))
        }
        waitText("2 attached"); waitText("Device context")
        click("web"); click("android")
        click("medium"); click("high")
        type("Title", "Cart total is wrong"); type("Area", "Cart"); type("Steps to reproduce", "Add two items")
        type("Expected", "Sum of prices"); type("Actual", "Only the first price"); type("Tags (comma-separated)", "cart, money")
        click("Submit bug")
        // The first submit has no build, so it is refused and the form stays open for the build
        // and environment fields.
        waitText("Build is required.")
        type("Build *", "1.5.0"); click("Choose…"); click("staging")
        click("Submit bug")
        gone("Report Bug"); click("Bugs")
        waitText("Cart total is wrong", substring = true)
        // The tag "money" is used only by this bug, so single() finds the new issue.
        val created = runBlocking { Net.api.issuesFiltered(tag = "money").body()!!.issues.single() }
        assertEquals(listOf("android", "high", "Cart", "Only the first price"), listOf(created.platform, created.severity, created.area, created.actual))
        assertEquals(2, created.evidence.size)
        // The steps text gets a device-context block appended after a blank line.
        assertTrue(created.steps.startsWith("Add two items\n\n--- Device context ---\nDevice: "))
        // The build and environment choices are stored together as a JSON object in custom_values.
        assertEquals("{\"build\":\"1.5.0\",\"env\":\"staging\"}", rawIssue(created.id)["custom_values"].toString())
    }

    // Default screen size: with a size qualifier a text field in a dialog never gets idle (robolectric#8460).
    @Test fun adminWorksABugFromItsDetail() {
        val scenario = launch(ADMIN)
        click("Bugs"); click("#3 Typo on invite page")
        // Each pair taps the current value and then the new one; "Saved ✓" confirms the status
        // change.
        click("resolved"); click("in_progress"); waitText("Saved ✓")
        click("new"); click("triaged")
        click("Unassigned"); click("Tom Tester")
        // The assignee is written to the server asynchronously, so it is polled through the API
        // until it reads the tester.
        rule.waitUntil(10_000) { issue(3).assignee == TESTER }
        assertEquals(listOf("in_progress", "triaged"), issue(3).let { listOf(it.status, it.triage) })

        click("↗ Push to github"); waitText("Pushed to github ✓")
        click("🔗 Link existing")
        // More than one clickable "jira" can exist, so the last one, in the opened picker, is
        // tapped.
        click("github"); rule.onAllNodes(hasText("jira") and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1].performClick() }
        rule.onNodeWithText("e.g. owner/repo#12 · KEY-12 · #12 · card id").performTextReplacement("QA-7")
        click("Link"); waitText("Linked QA-7 ✓")

        click("🤖 Trace code with AI agent"); waitText("high confidence")
        waitText("In admin / Users", substring = true)
        // Exactly one toggleable node must be on screen; turning it on must make the server's
        // fix_approved read 1.
        rule.onNode(isToggleable()).apply { performScrollTo(); performClick() }
        rule.waitUntil(10_000) { issue(3).fix_approved == 1 }

        // Tapping the linked ticket starts an ACTION_VIEW intent whose URL ends with the linked
        // key "QA-7".
        click("jira · QA-7"); scenario.onActivity { a ->
            val started = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals("https://jira.example/browse/QA-7", started.dataString)
        }

        type("Add a comment", "Fixed on main?"); click("Add comment")
        waitText("Fixed on main?"); waitText("💬 Comments (1)")
        click("Delete")
        gone("Fixed on main?")
    }

    @Test fun aDroppedConnectionOnTheBugDetailSaysWhatFailed() {
        loginAs(ADMIN, ADMIN_PASS)
        // The comment is made through the API before the routes are dropped, so there is one
        // comment to try to delete.
        runBlocking { Net.api.addComment(buildJsonObject { put("entity_type", "issue"); put("entity_id", 3); put("body", "Seen on 1.5") }) }
        // The status update, comment post and comment delete routes are made to fail before the
        // screen opens.
        drop("POST", "api/issues/{id}"); drop("POST", "api/comments"); drop("DELETE", "api/comments/{id}")
        launch(ADMIN)
        click("Bugs"); click("#3 Typo on invite page")
        click("resolved"); click("in_progress"); waitText("Save failed")
        type("Add a comment", "Fixed on main?"); click("Add comment"); waitText("Could not post the comment.")
        click("Delete"); waitText("Could not delete the comment.")
        // After each failed action, the old comment is still shown and the server still has status
        // "resolved".
        rule.onNodeWithText("Seen on 1.5").assertExists()
        assertEquals("resolved", issue(3).status)
    }

    @Config(qualifiers = TALL) @Test fun boardMovesACardAndOpensTheBug() {
        launch(TESTER)
        click("More"); click("🗂️ Issue board")
        click("#2 Avatar upload is blurry"); waitText("Move #2")
        // Moving the card through the board writes status "open", which the API read below
        // confirms.
        click("○ Open"); waitText("Moved #2 → Open")
        assertEquals("open", issue(2).status)
        click("←"); click("🗂️ Issue board")
        click("#2 Avatar upload is blurry"); waitText("● Open"); click("OK")
        // After OK closes the move dialog, the first clickable "Open" node opens the bug itself.
        rule.onAllNodes(hasText("Open") and hasClickAction())[0].performClick()
        waitText("‹ Back to defects")
    }

    /**
     * Skips the screens and checks the server: creating an issue needs a build, a status change is
     * accepted, and changing triage, deleting a comment or pushing to a tracker return 403 for
     * this user.
     */
    @Test fun serverKeepsTheRulesTheScreensRestOn() = runBlocking {
        loginAs()
        val body = buildJsonObject { put("app", "shop"); put("title", "No build given") }
        assertEquals("Build is required", Net.api.createIssueRaw(body).errorText())
        assertEquals("fixed", Net.api.updateIssue(1, buildJsonObject { put("status", "fixed") }).body()!!.status)
        assertEquals(403, Net.api.updateIssue(1, buildJsonObject { put("triage", "accepted") }).code())
        assertEquals(403, Net.api.deleteComment(1).code())
        assertEquals(403, Net.api.pushExternal(1, buildJsonObject { put("provider", "jira") }).code())
    }

    @Config(qualifiers = TALL) @Test fun aRefusedMoveShowsTheServerMessage() {
        launch(ADMIN)
        click("More"); click("🗂️ Issue board")
        click("#2 Avatar upload is blurry")
        // The issue is deleted behind the open dialog, so the move gets the server's "No such
        // issue" and no "Moved" message appears.
        runBlocking { Net.api.deleteIssue(2) }
        click("○ Open"); waitText("No such issue")
        assertTrue(rule.onAllNodesWithText("Moved", substring = true).fetchSemanticsNodes().isEmpty())
    }

    /**
     * Qualifier for a 400dp-wide, 2000dp-tall screen.
     */
    companion object { const val TALL = "w400dp-h2000dp" }
}
