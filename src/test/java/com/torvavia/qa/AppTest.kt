package com.torvavia.qa

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.torvavia.qa.data.LoginReq
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.data.db.QaDb
import com.torvavia.qa.stub.Seed
import com.torvavia.qa.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Base of the app's tests: one in-process stub server per JVM, reset to its seed before each test;
 * the app pointed at it (qa.server) with a fresh Net client and a fresh Room database.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val server: StubServer get() = stub

    @Before fun resetWorld() {
        stub.reset()
        System.setProperty("qa.server", stub.url)
        QaDb::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Net.init(app)
    }

    /** Logs in through the API (no MFA), saves and returns the user from whoami. */
    fun loginAs(email: String = TESTER, password: String = TESTER_PASS): WhoAmI = runBlocking {
        val r = Net.api.login(LoginReq(email, password))
        assertTrue("login $email: ${r.code()}", r.isSuccessful && r.body()?.ok == true)
        Net.api.whoami().body()!!.also { Net.saveUser(it) }
    }

    companion object {
        private val stub: StubServer by lazy { StubServer().start() }
        const val ADMIN = Seed.ADMIN; const val ADMIN_PASS = Seed.ADMIN_PASS
        const val TESTER = Seed.TESTER; const val TESTER_PASS = Seed.TESTER_PASS
        const val MFA = Seed.MFA; const val MFA_PASS = Seed.MFA_PASS; const val MFA_CODE = Seed.MFA_CODE
    }
}
