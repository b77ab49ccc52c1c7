/*
 * Tests the home screen and the services the host runs over it. The home screen covers the
 * dashboard, update and notification banners, the coach card, the celebration overlay, presence
 * pings, push handling and share intake. Dashboard data is seeded into server.db or PresenceState
 * before launch, so the first load already shows it. Presence is checked through waitPing and
 * pings, which change as routes and the activity lifecycle change. The push test builds the
 * messaging service with Robolectric and checks the notification through the shadow
 * NotificationManager. The coach and celebration tests read the Coach and Fx singletons directly.
 */
package com.torvavia.qa

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import com.google.firebase.messaging.RemoteMessage
import com.torvavia.qa.data.Review
import com.torvavia.qa.push.FiniteQaMessagingService
import com.torvavia.qa.stub.Ping
import com.torvavia.qa.stub.PresenceState
import com.torvavia.qa.stub.Seed
import com.torvavia.qa.ui.Coach
import com.torvavia.qa.ui.Fx
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The home screen and what the host runs over it: dashboard, banners, coach, celebrations, presence, push, share. */
class HomeTest : UiTest() {
    /**
     * Scrolls the single scrollable node until a node containing the text is composed; this fails
     * if the screen has more than one scrollable node.
     */
    private fun scrollTo(text: String) =
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))

    @Test fun testerDashboardShowsFiguresFromTheServer() {
        // One approved and one reopened review signed off by the tester give the dashboard both
        // kinds of entries, including the reopen note.
        server.db.reviews += Review(501, 1, "approved", signoff_by = TESTER, approved_by = ADMIN)
        server.db.reviews += Review(502, 2, "reopened", signoff_by = TESTER, reopen_note = "Still greyed out")
        // A visible ping from the tester makes their own activity appear as "(today)".
        server.state { PresenceState() }.pings += Ping(TESTER, "Dashboard", true, System.currentTimeMillis())
        launch(TESTER)
        waitText("Welcome Tom Tester")
        scrollTo("Guest checkout")
        rule.onNodeWithText("🛡 $ADMIN").assertExists()
        scrollTo("Still greyed out")
        scrollTo("(today)") // my activity, from the presence ping
        // The tester's dashboard has no team-tracking link.
        assertTrue(rule.onAllNodes(hasText("Full team tracking →")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun adminDashboardShowsTeamActivityAndOpensIt() {
        val now = System.currentTimeMillis()
        // Two pings from the lead 120_000 ms apart, 2 minutes, show up as "work 2m".
        server.state { PresenceState() }.pings += listOf(Ping(Seed.LEAD, "Running a Test", true, now - 120_000),
            Ping(Seed.LEAD, "Running a Test", true, now))
        launch(ADMIN)
        waitText("Welcome Ada Admin")
        scrollTo("Leo Lead")
        rule.onNodeWithText("work 2m", substring = true).assertExists()
        scrollTo("Full team tracking →")
        rule.onNodeWithText("Full team tracking →").performClick()
        waitPing("Team Activity", ADMIN)
    }

    @Test fun updateBannerAndNotifyNagShowOnHome() {
        // The banner shows the server's androidVersion, "v1.6.0", next to the seeded build number
        // 8.
        server.db.androidBuild = 8; server.db.androidVersion = "1.6.0"
        launch(ADMIN)
        waitText("⬆️ Update available (v1.6.0)")
        rule.onNodeWithText("🔔 Turn on notifications").assertExists()
        // "Not now" hides the notification nag at once.
        rule.onNodeWithText("Not now").performClick()
        rule.onNodeWithText("🔔 Turn on notifications").assertDoesNotExist()
    }

    @Test fun coachStartOpensTheNextCase() {
        launch(TESTER)
        waitText("🎯 Your next case")
        rule.onNodeWithText("▶ Start TC-0003").performClick()
        waitPing("Test Case")
    }

    @Test fun coachDismissSnoozes() {
        launch(TESTER)
        waitText("🎯 Your next case")
        rule.onNodeWithText("✕").performClick()
        rule.onNodeWithText("🎯 Your next case").assertDoesNotExist()
        // Dismissing snoozes the coach, and a refresh while snoozed leaves Coach.data null.
        assertTrue(Coach.snoozed())
        runBlocking { Coach.refresh(false) }
        assertNull(Coach.data)
    }

    @Test fun celebrationOverlayShowsTheBurstAndClearsIt() {
        launch(ADMIN)
        waitText("Welcome Ada Admin")
        // getDeclaredField works on Fx's class because a Kotlin object's properties are backed by
        // static fields, so the instance passed to setLong is not used.
        Fx::class.java.getDeclaredField("lastFire").apply { isAccessible = true }.setLong(Fx, -60_000L)
        Fx.setSoundOn(false)
        Fx.fire("great", "Run finished", today = 3, streak = 2)
        waitText("today 3 · streak 2")
        rule.onNodeWithText("Run finished").assertExists()
        // The overlay clears by itself; the test waits until Fx.current is null, and then the text
        // is gone.
        rule.waitUntil(10_000) { Fx.current == null }
        rule.onNodeWithText("Run finished").assertDoesNotExist()
    }

    @Test fun presenceFollowsRoutesAndForeground() {
        val s = launch(TESTER)
        waitPing("Dashboard")
        rule.onNodeWithText("Cases").performClick()
        waitPing("Test Cases")
        // Moving to CREATED takes the activity out of the foreground, which must produce a ping
        // for the same view with visible false; RESUMED brings a visible ping back.
        s.moveToState(Lifecycle.State.CREATED)
        rule.waitUntil(10_000) { pings.any { it.view == "Test Cases" && !it.visible } }
        s.moveToState(Lifecycle.State.RESUMED)
        rule.waitUntil(10_000) { pings.last().let { it.view == "Test Cases" && it.visible } }
    }

    @Test fun pushRegistersTheDeviceAndPostsTheNotification() {
        loginAs(TESTER, TESTER_PASS)
        val svc = Robolectric.buildService(FiniteQaMessagingService::class.java).create().get()
        svc.onNewToken("tok-1")
        // Registering the token stores it in server.db.devices under the token, paired with the
        // signed-in user's email.
        rule.waitUntil(10_000) { synchronized(server) { server.db.devices["tok-1"] }?.first == TESTER }
        svc.onMessageReceived(RemoteMessage(emptyMap(), "Bug #3 assigned", "Typo on invite page"))
        // The message must produce exactly one notification, on channel "qa", titled with the
        // message title.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("qa", n.channelId)
        assertEquals("Bug #3 assigned", n.extras.getString("android.title"))
    }

    @Test fun sharedImageOpensNewIssue() {
        val image = Uri.parse("content://media/external/images/1")
        val s = launch(TESTER, Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image))
        waitPing("Report Bug")
        // shareIntake reads the launch intent's EXTRA_STREAM back as imageUri.
        s.onActivity { assertEquals(image, shareIntake(it.intent).imageUri) }
    }
}
