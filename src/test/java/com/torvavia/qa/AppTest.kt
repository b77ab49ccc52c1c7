package com.torvavia.qa

import android.app.Application
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.torvavia.qa.call.CallController
import com.torvavia.qa.data.LoginReq
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.Presence
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.data.db.QaDb
import com.torvavia.qa.stub.Call
import com.torvavia.qa.stub.Seed
import com.torvavia.qa.stub.StubServer
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Base of the app's tests: one in-process stub server per JVM, reset to its seed before each test;
 * the app pointed at it (qa.server) with a fresh Net client, a fresh Room database and its singletons reset.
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
        freshSingletons()
    }

    /**
     * The app's process-wide objects outlive a test in this JVM; each test starts them as a fresh
     * process would: no call (an ENDED call's 3 s reset to idle is lost when Robolectric clears the
     * main looper, leaving its card over the next test) and no last presence view (the first ping
     * of a view would be skipped as a repeat), no FileProvider roots of an earlier test's cache dir.
     */
    private fun freshSingletons() {
        CallController::class.java.getDeclaredMethod("resetToIdle").apply { isAccessible = true }.invoke(CallController)
        Presence::class.java.getDeclaredField("lastView").apply { isAccessible = true }.set(Presence, "")
        Presence::class.java.getDeclaredField("lastVisible").apply { isAccessible = true }.set(Presence, null)
        // A new process forgets the file roots of the last app's cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    private val restores = mutableListOf<() -> Unit>()
    @After fun restoreRoutes() { restores.forEach { it() }; restores.clear() }

    /**
     * Until the test ends, the stub server's [method] [pattern] route runs [wrap], which is handed the
     * route's own handler (to hold a request, or to fail it before or after the server's work).
     */
    @Suppress("UNCHECKED_CAST")
    fun around(method: String, pattern: String, wrap: Call.(next: Call.() -> Any?) -> Any?) {
        val routes = StubServer::class.java.getDeclaredField("routes").apply { isAccessible = true }.get(server) as MutableList<Any>
        val cls = routes[0].javaClass
        fun field(o: Any, name: String) = cls.getDeclaredField(name).apply { isAccessible = true }.get(o)
        val segs = pattern.split('/')
        val i = routes.indexOfFirst { field(it, "method") == method && field(it, "segs") == segs }
        val old = routes[i]
        val next = field(old, "handler") as Call.() -> Any?
        val handler: Call.() -> Any? = { wrap(next) }
        routes[i] = cls.declaredConstructors.single().apply { isAccessible = true }.newInstance(method, segs, handler)
        restores += { routes[i] = old }
    }

    /** Until the test ends, each [method] [pattern] request gets no answer: its connection drops, as when the network fails. */
    fun drop(method: String, pattern: String) = around(method, pattern) { ex.close(); throw IOException("connection dropped") }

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
