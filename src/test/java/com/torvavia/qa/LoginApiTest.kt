/*
 * Checks sign-in through Net.api and Net.cookieJar: password login, a wrong password, a second
 * step with an MFA code, and single-use recovery codes. A session exists only once login is
 * complete. When MFA is on, the first call returns a ticket that the mfa call must carry.
 */
package com.torvavia.qa

import com.torvavia.qa.data.LoginReq
import com.torvavia.qa.data.MfaReq
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.errorText
import com.torvavia.qa.stub.Seed
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginApiTest : AppTest() {
    @Test fun logsInAndReadsWhoami() {
        val me = loginAs(ADMIN, ADMIN_PASS)
        assertEquals("admin", me.role)
        // A successful login leaves a session cookie and saves the signed-in user.
        assertTrue(Net.cookieJar.hasSession())
        assertEquals(ADMIN, Net.savedUser()?.email)
    }

    @Test fun wrongPasswordShowsServerDetail() = runBlocking {
        val r = Net.api.login(LoginReq(TESTER, "nope"))
        assertEquals("Invalid email or password.", r.errorText())
        // A refused login leaves no session behind.
        assertFalse(Net.cookieJar.hasSession())
    }

    @Test fun mfaCodeCompletesLogin() = runBlocking {
        val first = Net.api.login(LoginReq(MFA, MFA_PASS)).body()!!
        assertTrue(first.mfa_required)
        // Between the two steps the user is not signed in yet.
        assertFalse(Net.api.whoami().isSuccessful)
        assertEquals("Invalid code.", Net.api.mfa(MfaReq(first.ticket, code = "000000")).errorText())
        assertTrue(Net.api.mfa(MfaReq(first.ticket, code = MFA_CODE)).body()!!.ok)
        assertEquals(MFA, Net.api.whoami().body()!!.email)
    }

    @Test fun recoveryCodeWorksOnce() = runBlocking {
        val code = Seed.MFA_RECOVERY[0]
        val t1 = Net.api.login(LoginReq(MFA, MFA_PASS)).body()!!.ticket
        assertTrue(Net.api.mfa(MfaReq(t1, recovery_code = code)).body()!!.ok)
        val t2 = Net.api.login(LoginReq(MFA, MFA_PASS)).body()!!.ticket
        // The same recovery code on a new ticket is refused, so each code works only once.
        assertEquals("Invalid recovery code.", Net.api.mfa(MfaReq(t2, recovery_code = code)).errorText())
    }
}
