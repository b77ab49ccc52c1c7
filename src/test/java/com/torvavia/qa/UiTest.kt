package com.torvavia.qa

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.torvavia.qa.stub.Ping
import com.torvavia.qa.stub.PresenceState
import com.torvavia.qa.ui.Coach
import org.junit.After
import org.junit.Rule

/**
 * Base of the tests that drive the app from MainActivity: `launch(ADMIN)` / `launch(TESTER)` logs
 * in through the API and starts the app on its home screen; `launch(null)` starts it logged out.
 * `rule` is the Compose rule for the launched activity; `waitText` waits for a text to show.
 */
abstract class UiTest : AppTest() {
    @get:Rule val rule = createEmptyComposeRule()
    var scenario: ActivityScenario<MainActivity>? = null

    /** Logs in as [email] (null: nobody) through the API, then launches MainActivity (with [intent] if given). */
    fun launch(email: String? = TESTER, intent: Intent? = null): ActivityScenario<MainActivity> {
        Coach.dismiss() // a coach card left by an earlier test in this JVM
        if (email != null) loginAs(email, PASSWORDS.getValue(email))
        return (if (intent != null) ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java))
                else ActivityScenario.launch(MainActivity::class.java)).also { scenario = it }
    }

    /** Waits (up to 10 s) until [text] shows, e.g. after a call to the stub server. */
    fun waitText(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** The presence pings the stub server received. */
    val pings: List<Ping> get() = server.state { PresenceState() }.pings.toList()

    /** Waits until the stub server got a presence ping for [view] (a Presence.labelFor label) from [email]. */
    fun waitPing(view: String, email: String = TESTER) {
        rule.waitForIdle() // runs the route's effects
        rule.waitUntil(10_000) { pings.any { it.view == view && it.email == email } }
    }

    @After fun closeApp() { scenario?.close() }

    companion object {
        val PASSWORDS = mapOf(ADMIN to ADMIN_PASS, TESTER to TESTER_PASS, MFA to MFA_PASS)
    }
}
