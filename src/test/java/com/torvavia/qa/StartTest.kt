/*
 * Drives the start of the app from MainActivity: the choice between login and home, password and
 * MFA sign-in, sign-out, the biometric lock and the More tab. Several tests close the scenario and
 * relaunch to check what persists. Checks read the saved user and settings through Net and Fx, or
 * the stub's database and pings.
 */
package com.torvavia.qa

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.torvavia.qa.data.Net
import com.torvavia.qa.ui.Fx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadow.api.Shadow

/** The start, login/logout, the biometric lock and the More tab, driven from MainActivity. */
class StartTest : UiTest() {
    /**
     * Fills the sign-in form by field label and submits it.
     */
    private fun signIn(email: String, password: String) {
        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Password").performTextInput(password)
        rule.onNodeWithText("Sign in").performClick()
    }

    @Test fun startsOnLoginWithoutUserAndOnHomeWithOne() {
        // launch(null) starts with no signed-in user, so the login screen appears. A launch with a
        // user opens on home.
        launch(null)
        waitText("Sign in to the QA console")
        scenario!!.close()
        launch(TESTER)
        waitText("Welcome Tom Tester")
    }

    @Test fun logsInWithPassword() {
        launch(null)
        signIn(TESTER, TESTER_PASS)
        waitText("Welcome Tom Tester")
        // A successful sign-in leaves the user saved in Net.
        assertEquals(TESTER, Net.savedUser()?.email)
    }

    @Test fun logsInWithMfaRecoveryCode() {
        launch(null)
        signIn(MFA, MFA_PASS)
        waitText("Two-step verification")
        // Switches the MFA step from an authenticator code to a recovery code.
        rule.onNodeWithText("Use a recovery code").performClick()
        rule.onNodeWithText("Recovery code").performTextInput("RC-2222-BBBB")
        rule.onNodeWithText("Verify").performClick()
        waitText("Welcome Mia Secure")
        assertEquals(MFA, Net.savedUser()?.email)
    }

    @Test fun wrongPasswordAndWrongCodeShowTheServersMessage() {
        launch(null)
        signIn(TESTER, "wrong")
        // The login screen shows the server's message for a wrong password.
        waitText("Invalid email or password.")
        scenario!!.close()
        launch(null)
        signIn(MFA, MFA_PASS)
        waitText("Two-step verification")
        // A wrong six-digit code gets the server's "Invalid code." message.
        rule.onNodeWithText("Code").performTextInput("000000")
        rule.onNodeWithText("Verify").performClick()
        waitText("Invalid code.")
        // Neither failure leaves a user saved.
        assertNull(Net.savedUser())
    }

    @Test fun logsOutFromMore() {
        launch(ADMIN)
        waitText("Welcome Ada Admin")
        rule.onNodeWithText("More").performClick()
        rule.onNodeWithText("Sign out").performScrollTo().performClick()
        waitText("Sign in to the QA console")
        assertNull(Net.savedUser())
        // Signing out also removes the session from the stub database.
        assertTrue(server.db.sessions.isEmpty())
    }

    @Test fun biometricLockGuardsTheNextStart() {
        // Reports biometrics as available, so the lock switch can be turned on.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java))
            .setCanAuthenticate(true)
        launch(ADMIN)
        rule.onNodeWithText("More").performClick()
        // the switches on More: celebrations, sound, biometric lock
        rule.onAllNodes(isToggleable())[2].performScrollTo().performClick().assertIsOn()
        // Turning the switch on stores the lock setting in Net.
        assertTrue(Net.biometricLockEnabled())
        scenario!!.close()
        // Started directly, so the saved user and lock setting carry over and the app opens on the
        // lock screen.
        scenario = androidx.test.core.app.ActivityScenario.launch(MainActivity::class.java)
        waitText("🔒 Unlock")
        rule.waitUntil(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // Passes the shown biometric prompt, after which the home screen appears.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitText("Welcome Ada Admin")
        // Clears the shadow's static biometric state so that later tests start without it.
        ShadowBiometricManager.reset()
    }

    @Test fun moreListsAdminEntriesOnlyForAdminsAndEachOpensItsRoute() {
        launch(TESTER)
        rule.onNodeWithText("More").performClick()
        // The seed gives the tester one My Work item. The tester's list has no admin entries such
        // as Tester activity.
        waitText("🎯 My Work (1)")
        assertTrue(rule.onAllNodes(hasText("⏱ Tester activity")).fetchSemanticsNodes().isEmpty())
        scenario!!.close()
        launch(ADMIN)
        rule.onNodeWithText("More").performClick()
        rule.onNodeWithText("📡 Fleet health").performScrollTo().performClick()
        // Opening Fleet health sends a ping for that view as admin. Opening More has already sent
        // its own ping.
        waitPing("Fleet Health", ADMIN)
        assertTrue(pings.any { it.view == "More" })
    }

    @Test fun celebrationSwitchesPersistThroughFx() {
        launch(ADMIN)
        rule.onNodeWithText("More").performClick()
        // Index 1 is the sound switch; turning it off is saved at once.
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        assertFalse(Fx.soundOn())
        // Re-initialising Fx from the stored settings still reads sound as off and celebrations as
        // on, so the setting persisted.
        Fx.init(app)
        assertFalse(Fx.soundOn())
        assertTrue(Fx.enabled())
    }
}
