package com.torvavia.qa

import com.torvavia.qa.data.LoginReq
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.errorText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginApiTest : AppTest() {
    @Test fun logsInAndReadsWhoami() {
        val me = loginAs(ADMIN, ADMIN_PASS)
        assertEquals("admin", me.role)
        assertTrue(Net.cookieJar.hasSession())
        assertEquals(ADMIN, Net.savedUser()?.email)
    }

    @Test fun wrongPasswordShowsServerDetail() = runBlocking {
        val r = Net.api.login(LoginReq(TESTER, "nope"))
        assertEquals("Invalid email or password.", r.errorText())
    }
}
